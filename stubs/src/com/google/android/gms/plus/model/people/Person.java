/* Stand-in for Google Play services (sign-in): signs in the local user of GoogleApiClient; no Google server is reached. */
package com.google.android.gms.plus.model.people;

public final class Person {
    private final String mId;
    private final String mDisplayName;

    public Person(String id, String displayName) {
        mId = id;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String toString() {
        return mDisplayName + " (" + mId + ")";
    }
}

/* Stand-in for Google Play billing (IabHelper and its types): setup works, nothing is owned, and a
 * purchase answers unpaid unless a test's own call marks its product paid. */
package com.android.vending.util;

public final class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        // Kept as given; the sample appends the response description.
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}

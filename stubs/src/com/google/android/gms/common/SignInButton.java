/* Stand-in for Google Play services (sign-in): signs in the local user of GoogleApiClient; no Google server is reached. */
package com.google.android.gms.common;

import android.content.Context;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {
    public SignInButton(Context context) {
        super(context);
    }
}

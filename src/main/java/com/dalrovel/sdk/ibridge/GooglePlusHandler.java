/*
 * Wraps a GoogleApiClient with the Plus and app-indexing APIs to sign a user in, sign out or
 * revoke access, and then fetch an OAuth token for the signed-in account. The host activity must
 * forward onStart, onStop and onActivityResult to it. GooglePlusLogin sets a sign-in flag and
 * either connects or starts the resolution of a cached ConnectionResult. onConnectionFailed caches
 * failures and resolves them while that flag is set, and onActivityResult reconnects after a
 * successful resolution. On connection, onConnected records the person id and runs GetTokenTask,
 * whose token is stored in m_GoogleToken and passed to the OnGetTokenListener.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.dalrovel.sdk.XlUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class GooglePlusHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    static final String TAG = "GooglePlusHandler";
    final int REQUEST_AUTHORIZATION = 600610;
    /**
     * Both stay empty until onConnected sets the id from the current person and GetTokenTask sets
     * the token.
     */
    public String m_GoogleID = "", m_GoogleToken = "";
    private static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
    public Button mSignInButton;
    private Activity mThisAc;
    private GoogleApiClient mGoogleApiClient;
    private ProgressDialog mConnectionProgressDialog;
    /**
     * Holds the last connection failure that has a resolution; it stays null until the first such
     * failure reaches onConnectionFailed.
     */
    private ConnectionResult mConnectionResult;
    /**
     * True from a GooglePlusLogin request until connection or a cancelled resolution; while set,
     * onConnectionFailed resolves failures at once instead of only caching them.
     */
    private boolean mSignInClicked;
    /**
     * True while a resolution activity is open, so that failures reported meanwhile are neither
     * cached nor resolved a second time.
     */
    private boolean mIntentInProgress;
    OnGetTokenListener m_OnGetTokenListener;

    private static final String KEY_NEW_CODE_REQUIRED = "codeRequired";
    private final AtomicBoolean mServerAuthCodeRequired = new AtomicBoolean(false);

    public interface OnGetTokenListener {
        void onCompleted(String result);
    }
    public void setOnGetTokenListener(OnGetTokenListener _onGetTokenListener) {
        m_OnGetTokenListener = _onGetTokenListener;
    }
    /**
     * With no listener set, the token is still kept in m_GoogleToken but nobody is told.
     */
    void notifyOnGetTokenListener(String _kResult) {
        if (m_OnGetTokenListener != null) {
            m_OnGetTokenListener.onCompleted(_kResult);
        }
    }

    /**
     * Shows the "Signing in..." progress dialog.
     */
    private void ShowConnectingDialog() {
        if (mConnectionProgressDialog != null)
            mConnectionProgressDialog.show();
    }

    /**
     * dismiss() can throw IllegalArgumentException when the dialog's window is no longer attached;
     * it is logged instead, so callbacks arriving after the activity has gone do not crash.
     */
    private void DissmissConnectingDialog() {
        if (mConnectionProgressDialog != null) {
            try {
                mConnectionProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("GooglePlusHandler", e.toString());
            }
        }
    }

    public GooglePlusHandler(Activity _ac) {
        mThisAc = _ac;
        // The client is only built here; it connects later through onStart or GooglePlusLogin.
        mGoogleApiClient = new GoogleApiClient.Builder(mThisAc)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addApi(AppIndex.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();

        // The dialog theme is a style resource looked up by name through XlUtil.
        mConnectionProgressDialog = new ProgressDialog(new ContextThemeWrapper(_ac,
                XlUtil.GetResourseIdByName(_ac.getPackageName(), "style", "HoloLightDialogTheme")));
        mConnectionProgressDialog.setMessage("Signing in...");

        Log.i(TAG, "GooglePlusHandler Create!");
    }

    private void resolveSignInError() {
        if (mConnectionResult == null) {
            Log.i(TAG, "mConnectionResult = null, No connecting!");
            // No failure has been cached yet, so a plain connect is tried; if it fails,
            // onConnectionFailed resolves the failure because mSignInClicked is already set.
            mGoogleApiClient.connect();
        } else if (mConnectionResult.hasResolution()) {
            try {
                // Set before the activity starts so that onConnectionFailed ignores failures while
                // the user is still resolving.
                mIntentInProgress = true;
                Log.i(TAG, "Start the resolution intent, flipping the intent-in-progress bit.");
                // The outcome comes back to the host activity with REQUEST_CODE_SIGN_IN, which
                // must be forwarded to onActivityResult here.
                mConnectionResult.startResolutionForResult(mThisAc, REQUEST_CODE_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // No activity was started, so the flag is cleared and a new connect produces a
                // fresh ConnectionResult.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
                Log.i(TAG, "Error sending the resolution Intent, connect() again.");
            }
        } else {
            Log.i(TAG, "mConnectionResult.hasResolution() = false! ");
        }
    }

    /**
     * Starts the sign-in, or logs out when already connected.
     * Returns false only when there is no client or Google Play Services is unavailable.
     */
    public boolean GooglePlusLogin() {
        if (mGoogleApiClient != null) {
            ShowConnectingDialog();
            // While an attempt is already running, only the dialog is shown and true is returned;
            // that attempt reports through onConnected or onConnectionFailed.
            if (!mGoogleApiClient.isConnecting()) {
                // Being connected makes this call act as a toggle that signs the user out.
                if (mGoogleApiClient.isConnected()) {
                    GooglePlusLogout();
                } else {
                    Log.i(TAG, "GooglePlusLogin!");

                    int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mThisAc);
                    Log.i(TAG, "isGooglePlayServicesAvailable check");

                    if (available != ConnectionResult.SUCCESS) {
                        Log.d(TAG, "GooglePlayServices is not Available!");
                        DissmissConnectingDialog();
                        alert("GooglePlayServices is not Available!");

                        return false;
                    }
                    // Set before resolving, so that a later onConnectionFailed carries the
                    // resolution on.
                    mSignInClicked = true;
                    resolveSignInError();
                }
            }
            return true;
        }
        return false;
    }


    public void GooglePlusLogout() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                // Clearing the default account makes the next sign-in ask for an account again;
                // the disconnect right after stops the reconnect that this call starts.
                mGoogleApiClient.clearDefaultAccountAndReconnect();
                mGoogleApiClient.disconnect();
                if (mSignInButton != null) {
                    // The button label goes back to the "x_login" string resource, looked up by
                    // name.
                    String kLogoutText = mThisAc.getResources().getString(XlUtil.GetResourseIdByName(mThisAc.getPackageName(), "string", "x_login"));
                    setGooglePlusButtonText(mSignInButton, kLogoutText);
                }
                Log.i(TAG, "GooglePlus Logout !");
                DissmissConnectingDialog();
            }
        }
    }

    public void revokeGplusAccess(final boolean _bReConnect) {
        // Does nothing unless the client is connected.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.clearDefaultAccountAndReconnect();
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            Log.i(TAG, "User access revoked!");
                            DissmissConnectingDialog();
                            mGoogleApiClient.disconnect();
                            if (mSignInButton != null) {
                                String kLogoutText = mThisAc.getResources().getString(XlUtil.GetResourseIdByName(mThisAc.getPackageName(), "string", "x_login"));
                                setGooglePlusButtonText(mSignInButton, kLogoutText);
                                Log.i(TAG, "GooglePlus Revoke!");
                            }
                            if (_bReConnect) {
                                // mSignInClicked is left as it was, so a failure of this reconnect
                                // is only cached unless a login is pending.
                                mGoogleApiClient.connect();
                            }
                        }
                    });
        }
    }

    public void onStart() {
        Log.i(TAG, "onStart connecting GoogleApiClient");
        if (mGoogleApiClient != null) {
            // A failure here is only cached while no login was requested, so the user sees no
            // resolution screen until GooglePlusLogin.
            mGoogleApiClient.connect();
        }
    }

    public void onStop() {
        Log.i(TAG, "onStop disconnecting GoogleApiClient");
        if (mGoogleApiClient != null) {
            // a connection still being made is cancelled too; onStart connects again
            if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Stores the server-auth-code flag under KEY_NEW_CODE_REQUIRED so that restoreState can read
     * it back.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_NEW_CODE_REQUIRED, mServerAuthCodeRequired
                .get());
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // With no saved bundle, the flag takes isUsingOfflineAccess(), which is false.
            mServerAuthCodeRequired.set(isUsingOfflineAccess());
        } else {
            mServerAuthCodeRequired.set(savedInstanceState.getBoolean(KEY_NEW_CODE_REQUIRED, false));
        }
    }


    /**
     * Forwarded from the host activity's onActivityResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, String.format("onActivityResult - requestCode:%d resultCode:%d", requestCode, resultCode));
        // The dialog is dismissed for every request code, before filtering.
        DissmissConnectingDialog();
        if (requestCode == REQUEST_CODE_SIGN_IN
                || requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES) {
            // Cleared so that new failures can be cached and resolved again.
            mIntentInProgress = false;
            if (resultCode == mThisAc.RESULT_OK) {
                if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
                    Log.i(TAG, "Previous resolution completed successfully, try connecting again");
                    // For example, after the user picks an account in the resolution screen, this
                    // reconnect leads to onConnected.
                    mGoogleApiClient.reconnect();
                }
            } else {
                // A cancel or error ends the user's login, so later failures no longer reopen a
                // resolution screen.
                mSignInClicked = false;
                if (resultCode == mThisAc.RESULT_CANCELED) {
                    Log.i(TAG, "Error during RESULT_CANCELED.");
                } else {
                    Log.i(TAG, "Error during resolving recoverable error.");
                }
            }
        }
    }


    private boolean isUsingOfflineAccess() {
        return false;
    }

    protected void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        // Only the first TextView child gets the text; a button without one is left unchanged.
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);
            if (v instanceof TextView) {
                TextView textView = (TextView) v;
                textView.setText(buttonText);
                return;
            }
        }
    }

    /**
     * mSignInButton is declared as Button, so the calls in this class resolve to this overload at
     * compile time.
     */
    protected void setGooglePlusButtonText(Button signInButton, String buttonText) {
        return; /**Do nothing*/
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        // Login is complete, so later failures are only cached.
        mSignInClicked = false;
        DissmissConnectingDialog();
        if (mSignInButton != null) {
            String kLogoutText = mThisAc.getResources().getString(XlUtil.GetResourseIdByName(mThisAc.getPackageName(), "string", "x_logout"));
            setGooglePlusButtonText(mSignInButton, kLogoutText);
        }

        // The token is fetched only when a current person is available; with null, only a
        // placeholder name is logged.
        Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

        if (person == null) {
            String currentPersonName = "unknown_person";
            Log.i(TAG, "GoogleApiClient onConnected! Person:" + currentPersonName);
        } else {
            person.getDisplayName();
            Log.i(TAG, "GoogleApiClient onConnected! Person:" + person.toString());

            m_GoogleID = person.getId();
            // The token fetch runs off the main thread because GoogleAuthUtil.getToken blocks; the
            // "" argument is not read by doInBackground.
            new GetTokenTask().execute("");

        }

        if (connectionHint != null) {
            Log.i(TAG, "GoogleApiClient connectionHint: " + connectionHint.toString());
        }
    }


    /**
     * doInBackground runs on a worker thread and returns null on any caught exception;
     * onPostExecute then runs on the UI thread, so fields and the listener are touched there.
     */
    private class GetTokenTask extends AsyncTask<String, Integer, String> {

        /**
         * Executes the asynchronous job. This runs when you call execute()
         * on the AsyncTask instance.
         */
        @Override
        protected String doInBackground(String... userAccount) {
            String token = null;

            try {
                // GoogleAuthUtil.getToken takes "oauth2:" followed by space-separated scope URLs;
                // here that is the single plus.login scope.
                String scopes = "oauth2:https://www.googleapis.com/auth/plus.login";
                Log.i(TAG, scopes);
                // The account name comes from the connected client, so the client must still be
                // connected when the task runs.
                String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                Log.i(TAG, accountName);
                token = GoogleAuthUtil.getToken(mThisAc, accountName, scopes);
            } catch (UserRecoverableAuthException e) {
                // This error is recoverable, so we could fix this
                // by displaying the intent to the user.
                Log.i(TAG, "Error retrieving the token: " + e.getMessage());
                Log.i(TAG, "Trying to solve the problem...");
            } catch (IOException e) {
                Log.i(TAG, "Unrecoverable I/O exception: " + e.getMessage(), e);
            } catch (GoogleAuthException e) {
                Log.i(TAG, "Unrecoverable authentication exception: " + e.getMessage(), e);
            }
            return token;
        }

        /**
         * Called once the asynchronous job is complete.
         */
        @Override
        protected void onPostExecute(String token) {
            // A null token leaves m_GoogleToken at its previous value and does not call the
            // listener.
            if (token != null) {
                m_GoogleToken = token;
                Log.i(TAG, "We have a token!");
                notifyOnGetTokenListener(token);
            } else {
                Log.i(TAG, "Can't retrieve any token");
            }
        }
    }


    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient onConnectionSuspended");

        // Connecting again after a suspension keeps the client connected without a new login
        // request.
        mGoogleApiClient.connect();
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        DissmissConnectingDialog();
        Log.i(TAG, String.format("GoogleApiClient onConnectionFailed, error code: %d, with resolution: %b", result.getErrorCode(), result.hasResolution()));
        // Failures without a resolution are only logged.
        if (result.hasResolution()) {
            if (!mIntentInProgress) {
                Log.i(TAG, "Caching the failure result");
                mConnectionResult = result;
                // Without a pending login, the cached result waits for the next GooglePlusLogin,
                // which starts its resolution through resolveSignInError.
                if (mSignInClicked) {
                    resolveSignInError();
                }
            } else {
                Log.i(TAG, "Intent already in progress, ignore the new failure");
            }
        }
    }


    /**
     * Shows a simple message dialog.
     */
    void alert(String message) {
        // With no activity there is nothing to attach the dialog to, so the message is dropped.
        if (mThisAc != null) {
            AlertDialog.Builder bld = new AlertDialog.Builder(mThisAc);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            bld.create().show();
        }
    }

}

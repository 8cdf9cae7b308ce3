/* Stand-in for Google Play services (sign-in): signs in the local user of GoogleApiClient; no Google server is reached. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** The account signed in on this device; null means none, and connect then fails. */
    public static String localAccount = "player@localhost";

    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;
    private boolean mConnecting;
    String mAccount;

    GoogleApiClient(Builder builder) {
        mCallbacks = builder.callbacks;
        mFailedListeners = builder.failedListeners;
    }

    public void connect() {
        if (mConnected || mConnecting) return;
        mConnecting = true;
        mHandler.post(new Runnable() {
            public void run() {
                if (!mConnecting) return;
                mConnecting = false;
                int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(null);
                if (available != ConnectionResult.SUCCESS || localAccount == null) {
                    ConnectionResult failure = new ConnectionResult(available != ConnectionResult.SUCCESS
                            ? available : ConnectionResult.SIGN_IN_REQUIRED);
                    for (OnConnectionFailedListener l : mFailedListeners) l.onConnectionFailed(failure);
                    return;
                }
                mAccount = localAccount;
                mConnected = true;
                for (ConnectionCallbacks c : mCallbacks) c.onConnected(null);
            }
        });
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public void disconnect() {
        mConnected = false;
        mConnecting = false;
        mAccount = null;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** Forgets the chosen account; the next connect signs the local account in again. */
    public void clearDefaultAccountAndReconnect() {
        if (mConnected) reconnect();
    }

    public static final class Builder {
        final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            failedListeners.add(l);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addApi(Api api, Object options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}

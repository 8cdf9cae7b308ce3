/* Stand-in for the Facebook SDK (sign-in): signs in the local user; no Facebook server is reached. */
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(Exception error);
}

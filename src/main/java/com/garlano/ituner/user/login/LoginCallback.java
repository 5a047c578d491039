package com.garlano.ituner.user.login;

/**
 * Result of a login adapter. The methods may be called off the UI thread.
 */
public interface LoginCallback {
    void onLoginSuccess();

    void onLoginError(int errorCode, String errorMessage);

    void onLoginCancel();
}

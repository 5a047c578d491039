/*
 * Signs a user in with Google Sign-In, exchanges the account for an OAuth access token, and
 * registers that token with the app's API. login rebuilds a GoogleApiClient that is auto-managed
 * by the fragment's activity. It connects the client on a background thread and starts the sign-in
 * activity with RC_SIGN_IN. The host must pass the result to onActivityResult, which runs
 * handleSignInResult on another thread because blockingConnect and GoogleAuthUtil.getToken both
 * block. Success is stored through LoginUtils only when the server returns error code 0 and a
 * non-empty user token. Connection failures and every failed step end in onLoginError, with code
 * -1 or the server's code.
 */
package com.garlano.ituner.user.login;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;

public class GoogleLoginAdapter implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Uses the "oauth2:" scope form that GoogleAuthUtil.getToken takes, naming the same plus.login
     * scope requested in login.
     */
    private static final String AUTH_TOKEN_SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login";

    /**
     * Request code used to start the sign-in activity and matched in onActivityResult; results
     * carrying any other code are ignored here.
     */
    private static final int RC_SIGN_IN = 24582;

    /**
     * Kept between calls so that a later login can disconnect the previous client and release its
     * auto-manage registration before building a new one.
     */
    private GoogleApiClient mGoogleApiClient;
    private final LoginCallback mCallback;

    public GoogleLoginAdapter(LoginCallback callback) {
        mCallback = callback;
    }

    public void login(final Fragment fragment) {
        // The old client is released first because a still-managed client on the same activity
        // would clash with the new enableAutoManage call.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient.stopAutoManage(fragment.getActivity());
        }

        // Email must be requested because handleSignInResult uses it to name the Account passed to
        // getToken.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"),
                        new Scope("https://www.googleapis.com/auth/plus.me"))
                .build();

        // With this adapter registered as the failure listener, auto-managed connection errors
        // arrive in onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(fragment.getContext())
                .enableAutoManage(fragment.getActivity(), GoogleLoginAdapter.this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // The thread captures this final local copy, so a later login that replaces
        // mGoogleApiClient does not change which client this thread connects.
        final GoogleApiClient googleApiClient = mGoogleApiClient;

        // blockingConnect waits for the connection, so it runs on a worker thread. Both outcomes
        // (onLoginError or startActivityForResult) are issued from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionResult connectionResult = googleApiClient.blockingConnect();
                if (!connectionResult.isSuccess()) {
                    mCallback.onLoginError(-1, connectionResult.getErrorMessage());
                }
                else {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            }
        }).start();


    }

    public void onActivityResult(final Fragment fragment, int requestCode, int resultCode, final Intent data) {
        // Any result other than RESULT_OK, such as the user backing out, reports -1 with no
        // message.
        if (requestCode == RC_SIGN_IN) { // This is from login
            if (resultCode == Activity.RESULT_OK) {
                // getToken inside handleSignInResult blocks, so it runs on a new thread. An
                // IOException or GoogleAuthException becomes onLoginError with the exception's
                // message.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleSignInResult(fragment.getContext(), data);
                        }
                        catch (IOException | GoogleAuthException e) {
                            mCallback.onLoginError(-1, e.getMessage());
                        }
                    }
                }).start();
            }
            else {
                mCallback.onLoginError(-1, null);
            }
        }
    }

    /**
     * Decodes the sign-in intent and handles three outcomes: a failed or null result, a successful
     * result with no account, or an account whose token is sent to the server.
     */
    private void handleSignInResult(final Context context, Intent data) throws IOException, GoogleAuthException {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result != null && result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                final String codeName = AppSettingsManager.getInstance().getAppCodename();
                final String deviceToken = Preferences.getDeviceToken();

                // The account email names the "com.google" Account. The OAuth access token
                // returned for AUTH_TOKEN_SCOPES is what the server receives.
                String accountName = acct.getEmail();
                final String accessToken = GoogleAuthUtil.getToken(context, new Account(accountName, "com.google"), AUTH_TOKEN_SCOPES);

                // Only the access token, the app codename and the device token go to the server;
                // the display name and photo are kept locally.
                ListenableFuture<APIResponse.Login> loginRequest = API.registerUserWithGoogle(accessToken, codeName, deviceToken);
                Futures.addCallback(loginRequest, new FutureCallback<APIResponse.Login>() {

                    @Override
                    public void onSuccess(APIResponse.Login response) {
                        if (response.mErrorCode == 0 && response.mUserToken != null && !response.mUserToken.isEmpty()) {
                            LoginUtils.setUserName(acct.getDisplayName());
                            // A missing photo URL is stored as an empty string.
                            LoginUtils.setUserPictureUrl(acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : "");
                            LoginUtils.setGoogleToken(accessToken);
                            LoginUtils.setUserToken(context, response.mUserToken);

                            AnalyticsManager.getInstance().reportEvent("SOCIAL", "LOGGED_IN", "GOOGLE", 0L);
                            mCallback.onLoginSuccess();
                        }
                        else {
                            LoginUtils.logout(context);
                            mCallback.onLoginError(response.mErrorCode, response.mErrorMessage);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed request passes on the throwable's message and leaves stored
                        // login data untouched.
                        mCallback.onLoginError(-1, t.getMessage());
                    }
                });
            }
            else {
                // A successful result without an account still counts as a failure, reported as -1
                // with no message.
                mCallback.onLoginError(-1, null);
            }
        }
        else {
            // The status message is used when the result and its status exist; otherwise the
            // message is null.
            Status status = (result != null ? result.getStatus() : null);
            String errorMessage = (status != null ? status.getStatusMessage() : null);
            mCallback.onLoginError(-1, errorMessage);
        }
    }

    /**
     * Invoked by the auto-managed client when connecting fails, in addition to any failure seen by
     * blockingConnect.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mCallback.onLoginError(-1, connectionResult.getErrorMessage());
    }
}

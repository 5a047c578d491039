/*
 * Logs in or registers a user with email and password against the app's API. login chooses
 * registerUserWithEmail or loginWithEmail from the register flag, passing the app codename and
 * device token to both, and handles the returned future asynchronously. Only a reply with error
 * code 0 and a non-empty user token stores the email and token and reports success. Any other
 * reply, or a failed request, clears the stored login and reports an error.
 */
package com.garlano.ituner.user.login;

import android.content.Context;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class MyTunerLoginAdapter {

    private final LoginCallback mCallback;

    public MyTunerLoginAdapter(LoginCallback callback) {
        mCallback = callback;
    }

    /**
     * register set to true creates an account and false signs in to an existing one; both requests
     * share the same result handling.
     */
    public void login(final Context context, final String email, final String password, boolean register) {
        String codeName = AppSettingsManager.getInstance().getAppCodename();
        String deviceToken = Preferences.getDeviceToken();
        ListenableFuture<APIResponse.Login> request = (register ?
                API.registerUserWithEmail(email, password, codeName, deviceToken) :
                API.loginWithEmail(email, password, codeName, deviceToken));

        Futures.addCallback(request, new FutureCallback<APIResponse.Login>() {
            @Override
            public void onSuccess(APIResponse.Login response) {
                // For example, error code 0 with an empty token still fails and is reported with
                // code 0.
                if (response.mErrorCode == 0 && response.mUserToken != null && !response.mUserToken.isEmpty()) {
                    // The email doubles as the stored user name.
                    LoginUtils.setUserName(email);
                    LoginUtils.setUserToken(context, response.mUserToken);

                    AnalyticsManager.getInstance().reportEvent("SOCIAL", "LOGGED_IN", "MYTUNER", 0L);
                    mCallback.onLoginSuccess();
                }
                else {
                    LoginUtils.logout(context);
                    mCallback.onLoginError(response.mErrorCode, response.mErrorMessage);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed request clears the stored login and reports -1 with no message.
                LoginUtils.logout(context);
                mCallback.onLoginError(-1, null);
            }
        });
    }
}

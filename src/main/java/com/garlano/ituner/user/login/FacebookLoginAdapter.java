/*
 * Signs a user in through the Facebook SDK, then registers that Facebook identity with the app's
 * own API and stores the result. login registers a callback on the shared LoginManager, bound to
 * this adapter's CallbackManager, and starts the read-permission flow from the fragment. The host
 * must forward its activity results to onActivityResult so the CallbackManager can deliver the SDK
 * outcome. On SDK success, a Graph "me" request fetches the id, name and picture, and
 * loginToServer sends the id and access token to the server. Only a reply with error code 0 and a
 * non-empty user token is stored through LoginUtils; every other path ends in onLoginCancel or
 * onLoginError.
 */
package com.garlano.ituner.user.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONObject;

public class FacebookLoginAdapter {

    /**
     * Routes the activity results passed to onActivityResult to the callback registered in login,
     * so both calls must go through the same adapter instance.
     */
    private final CallbackManager mCallbackManager = new CallbackManagerImpl();

    private final LoginCallback mCallback;

    public FacebookLoginAdapter(LoginCallback callback) {
        mCallback = callback;
    }

    /**
     * Precondition: fragment must be non-null. A null fragment reports error -1 with no message
     * and never reaches the SDK.
     */
    public void login(final Fragment fragment) {
        if (fragment == null) {
            mCallback.onLoginError(-1, null);
        }
        else {
            // The callback is registered before logInWithReadPermissions below, so the SDK result
            // always finds a handler once it is routed through mCallbackManager.
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    final AccessToken accessToken = loginResult.getAccessToken();
                    GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject me, GraphResponse response) {
                            // optString yields "" for a missing field, so id and name are empty
                            // strings rather than null. The picture URL is null when either nested
                            // object is absent: {"picture":{"data":{"url":"u"}}} gives "u",
                            // {"picture":{}} gives null.
                            String facebookId = me.optString("id");
                            String name = me.optString("name");

                            JSONObject picture = me.optJSONObject("picture");
                            JSONObject pictureData = (picture != null ? picture.optJSONObject("data") : null);
                            String pictureUrl = (pictureData != null ? pictureData.optString("url") : null);

                            // The SDK access token string, not the Graph reply, is sent to the
                            // server together with the Facebook id.
                            loginToServer(fragment.getContext(), facebookId, accessToken.getToken(), name, pictureUrl);
                        }
                    });

                    // The "fields" parameter limits what the Graph reply contains; only id, name
                    // and picture are read from it.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,gender,picture");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    // Cancelling clears any stored login through LoginUtils.logout before the
                    // cancel is reported.
                    LoginUtils.logout(fragment.getContext());
                    mCallback.onLoginCancel();
                }

                @Override
                public void onError(FacebookException error) {
                    LoginUtils.logout(fragment.getContext());
                    // SDK errors are reported with code -1 and the exception message, or null when
                    // there is no exception.
                    mCallback.onLoginError(-1, (error != null ? error.getMessage() : null));
                }
            });

            // Only read permissions are requested. The login screen is launched from the fragment,
            // and its result returns through onActivityResult.
            ImmutableList<String> permissions = ImmutableList.of("public_profile", "email");
            LoginManager.getInstance().logInWithReadPermissions(fragment, permissions);
        }
    }

    /**
     * Exchanges the Facebook id and token for an app user token, running the request
     * asynchronously through a Guava future.
     */
    private void loginToServer(final Context context, final String facebookId, final String facebookAuthToken,
                               final String userName, final String pictureUrl) {

        ListenableFuture<APIResponse.Login> loginRequest = API.registerUserWithFacebook(facebookId, facebookAuthToken,
                AppSettingsManager.getInstance().getAppCodename(), Preferences.getDeviceToken());

        Futures.addCallback(loginRequest, new FutureCallback<APIResponse.Login>() {
            @Override
            public void onSuccess(APIResponse.Login response) {
                // All three checks must pass. For example, error code 0 with an empty token takes
                // the else branch and reports error code 0.
                if (response.mErrorCode == 0 && response.mUserToken != null && !response.mUserToken.isEmpty()) {
                    // The profile fields and Facebook credentials are stored first, followed by
                    // the server's user token.
                    LoginUtils.setUserName(userName);
                    LoginUtils.setUserPictureUrl(pictureUrl);
                    LoginUtils.setFacebookId(facebookId);
                    LoginUtils.setFacebookToken(facebookAuthToken);
                    LoginUtils.setUserToken(context, response.mUserToken);

                    AnalyticsManager.getInstance().reportEvent("SOCIAL", "LOGGED_IN", "FACEBOOK", 0L);
                    mCallback.onLoginSuccess();
                }
                else {
                    // Server-side rejections clear the stored login and forward the server's own
                    // code and message.
                    LoginUtils.logout(context);
                    mCallback.onLoginError(response.mErrorCode, response.mErrorMessage);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed request reports -1 with no message.
                mCallback.onLoginError(-1, null);
            }
        });
    }

    /**
     * Hosts must forward every activity result here for a Facebook login started in login to
     * complete.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}

package com.garlano.ituner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.widget.Toast;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.Date;

/**
 * The logged-in user, kept in the default preferences. The user token and name sit under their
 * preference keys (the settings screen reads them); the other fields under the keys below.
 */
public class LoginUtils {

    private static final String KEY_PICTURE_URL = "login_user_picture_url";
    private static final String KEY_FACEBOOK_ID = "login_facebook_id";
    private static final String KEY_FACEBOOK_TOKEN = "login_facebook_token";
    private static final String KEY_GOOGLE_TOKEN = "login_google_token";

    /**
     * The sign-ins give no gender or birthday, so the ads get "unknown", no birthday and age 0.
     */
    private static final String UNKNOWN_GENDER = "unknown";

    private static final int MIN_PASSWORD_LENGTH = 5;

    public static boolean isLogged() {
        String token = getUserToken();
        return token != null && !token.isEmpty();
    }

    public static String getUserToken() {
        return Preferences.getStringSetting(R.string.pref_key_other_login_user_token, null);
    }

    /**
     * Stores the token given by the server; a non-empty one logs the user in: LOGIN_LOGGEDIN is sent
     * and the login badge completed.
     */
    public static void setUserToken(Context context, String token) {
        Preferences.setStringSetting(R.string.pref_key_other_login_user_token, token);
        if (isLogged()) {
            sendEvent(context, "com.garlano.mytuner.events.LOGIN_LOGGEDIN");
            BadgesHelpers.setTaskCompleted(R.string.badge_login);
        }
    }

    public static String getUserName() {
        return Preferences.getStringSetting(R.string.pref_key_other_login_user_name, null);
    }

    public static void setUserName(String name) {
        Preferences.setStringSetting(R.string.pref_key_other_login_user_name, name);
    }

    public static String getUserPictureUrl() {
        return prefs().getString(KEY_PICTURE_URL, null);
    }

    public static void setUserPictureUrl(String url) {
        prefs().edit().putString(KEY_PICTURE_URL, url).apply();
    }

    public static void setFacebookId(String id) {
        prefs().edit().putString(KEY_FACEBOOK_ID, id).apply();
    }

    public static void setFacebookToken(String token) {
        prefs().edit().putString(KEY_FACEBOOK_TOKEN, token).apply();
    }

    public static void setGoogleToken(String token) {
        prefs().edit().putString(KEY_GOOGLE_TOKEN, token).apply();
    }

    /**
     * Forgets the user and sends LOGIN_LOGGEDOUT.
     */
    public static void logout(Context context) {
        Preferences.setStringSetting(R.string.pref_key_other_login_user_token, null);
        Preferences.setStringSetting(R.string.pref_key_other_login_user_name, null);
        prefs().edit().remove(KEY_PICTURE_URL).remove(KEY_FACEBOOK_ID).remove(KEY_FACEBOOK_TOKEN)
                .remove(KEY_GOOGLE_TOKEN).apply();
        sendEvent(context, "com.garlano.mytuner.events.LOGIN_LOGGEDOUT");
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    /**
     * Toasts the server's message, or the network error when there is none. May be called from any
     * thread.
     */
    public static void showErrorToast(Context context, int errorCode, String errorMessage) {
        if (context == null) {
            return;
        }
        String message = errorMessage != null && !errorMessage.isEmpty() ? errorMessage : context.getString(R.string.TRANS_NETWORK_ERROR);
        Utils.showToast(context, message, Toast.LENGTH_LONG);
    }

    public static String getUserGender() {
        return UNKNOWN_GENDER;
    }

    public static Date getBirthday() {
        return null;
    }

    public static int getAge() {
        return 0;
    }

    /**
     * Callers may pass a detached fragment's null context; the application then sends.
     */
    private static void sendEvent(Context context, String event) {
        EventsHelper.sendEvent(context != null ? context : MyApplication.getInstance(), event);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }
}

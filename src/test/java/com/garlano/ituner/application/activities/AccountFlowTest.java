package com.garlano.ituner.application.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.application.fragments.navigation.SettingsScreenTest;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up, e-mail login, their errors and password recovery, from the side panel's login button.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    /**
     * Kept so a test can read the reset code the server issued.
     */
    private StandinServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.startServer();
    }

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    /**
     * The id must be a TextInputLayout wrapper; the text goes into the EditText it holds.
     */
    private static void type(Activity activity, int wrapper, String text) {
        ((TextInputLayout) activity.findViewById(wrapper)).getEditText().setText(text);
    }

    private static Activity loginScreen(DrawerMainActivity home) throws Exception {
        home.findViewById(R.id.btn_login).performClick();
        // The activity started by the click is opened through FromSplash.next, and the test checks
        // that it is the login screen.
        Activity login = FromSplash.next(home);
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    @Test
    public void signUpStoresTheUserAndTheSidePanelShowsTheName() throws Exception {
        DrawerMainActivity home = FromSplash.home();
        Activity login = loginScreen(home);
        type(login, R.id.et_register_email_wrapper, "ann@example.org");
        type(login, R.id.et_register_password_wrapper, "secret1");
        login.findViewById(R.id.btn_signup).performClick();

        // A successful sign-up finishes the login screen; the short idle that follows lets the
        // side panel show the stored name.
        assertTrue(TestHost.idleUntil(login::isFinishing, 10000));
        assertTrue(LoginUtils.isLogged());
        TestHost.idle(500);
        TextView name = home.findViewById(R.id.tv_user_name);
        assertEquals("ann@example.org", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
    }

    @Test
    public void invalidEmailAndWrongPasswordShowTheirErrors() throws Exception {
        DrawerMainActivity home = FromSplash.home();
        Activity login = loginScreen(home);
        // Without an @ the address is rejected before any request, so the error is read at once
        // with no idle.
        type(login, R.id.et_register_email_wrapper, "ann.example.org");
        type(login, R.id.et_register_password_wrapper, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.TRANS_LOGIN_ERROR_INVALID_EMAIL),
                String.valueOf(((TextInputLayout) login.findViewById(R.id.et_register_email_wrapper)).getError()));

        // The account is created and logged out first, so the wrong-password attempt is made
        // against an existing user.
        type(login, R.id.et_register_email_wrapper, "ann@example.org");
        login.findViewById(R.id.btn_signup).performClick();
        assertTrue(TestHost.idleUntil(LoginUtils::isLogged, 10000));
        LoginUtils.logout(login);

        login = loginScreen(home);
        type(login, R.id.et_register_email_wrapper, "ann@example.org");
        type(login, R.id.et_register_password_wrapper, "wrong-one");
        login.findViewById(R.id.btn_login).performClick();
        // The server's answer arrives as a toast containing "Wrong", and the login screen stays
        // open and logged out.
        assertTrue(TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("Wrong"), 10000));
        assertFalse(LoginUtils.isLogged());
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordRecoveryIssuesACodeAndTheNewPasswordLogsIn() throws Exception {
        DrawerMainActivity home = FromSplash.home();
        Activity login = loginScreen(home);
        type(login, R.id.et_register_email_wrapper, "bob@example.org");
        type(login, R.id.et_register_password_wrapper, "secret1");
        login.findViewById(R.id.btn_signup).performClick();
        assertTrue(TestHost.idleUntil(LoginUtils::isLogged, 10000));
        LoginUtils.logout(login);

        login = loginScreen(home);
        type(login, R.id.et_register_email_wrapper, "bob@example.org");
        // Recovery first asks for the e-mail; btn_ok sends it, and the code screen appears only
        // after the server answers.
        login.findViewById(R.id.btn_recover_pw).performClick();
        TestHost.idle(500);
        login.findViewById(R.id.btn_ok).performClick();
        // A final copy is needed for the lambda because login is reassigned above.
        final Activity screen = login;
        assertTrue(TestHost.idleUntil(() -> screen.findViewById(R.id.et_recovery_code_wrapper) != null, 10000));
        String code = mServer.getPasswordResetCode("bob@example.org");
        type(login, R.id.et_recovery_code_wrapper, code);
        type(login, R.id.et_recovery_password_wrapper, "better2");
        // The same btn_ok id now submits the code and the new password, which logs the user in and
        // finishes the screen.
        login.findViewById(R.id.btn_ok).performClick();
        assertTrue(TestHost.idleUntil(login::isFinishing, 10000));
        assertTrue(LoginUtils.isLogged());
    }

    @Test
    public void cancelOnTheRecoveryScreensGoesBackToTheLoginForm() throws Exception {
        DrawerMainActivity home = FromSplash.home();
        Activity login = loginScreen(home);
        // Cancel on the first recovery screen must bring back the login form, checked by btn_login
        // being found again.
        login.findViewById(R.id.btn_recover_pw).performClick();
        TestHost.idle(500);
        login.findViewById(R.id.btn_cancel).performClick();
        TestHost.idle(500);
        assertTrue(login.findViewById(R.id.btn_login) != null);

        login.findViewById(R.id.btn_recover_pw).performClick();
        TestHost.idle(500);
        // Skip moves on to the code screen, and cancel from there also returns to the login form.
        login.findViewById(R.id.btn_skip).performClick();
        TestHost.idle(500);
        login.findViewById(R.id.btn_cancel).performClick();
        TestHost.idle(500);
        assertTrue(login.findViewById(R.id.btn_login) != null);

        // The tutorial's login page nests the same screens.
        SettingsScreenTest.tap(SettingsScreenTest.settings(home), R.string.pref_key_tutorial);
        // The tutorial opened from settings holds its own login page; cancel there must bring back
        // its recovery button.
        Activity tutorial = FromSplash.next(home);
        tutorial.findViewById(R.id.btn_recover_pw).performClick();
        TestHost.idle(500);
        tutorial.findViewById(R.id.btn_cancel).performClick();
        TestHost.idle(500);
        assertTrue(tutorial.findViewById(R.id.btn_recover_pw) != null);
    }

    @Test
    public void socialSignInsEndInTheirErrorPath() throws Exception {
        DrawerMainActivity home = FromSplash.home();
        Activity login = loginScreen(home);
        // Without Play services the Google client can't connect: the network error is shown.
        login.findViewById(R.id.btn_login_google).performClick();
        // The toast text must equal the network error string exactly.
        assertTrue(TestHost.idleUntil(() -> login.getString(R.string.TRANS_NETWORK_ERROR).equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Facebook's own screen opens; coming back without a login closes the waiting dialog.
        login.findViewById(R.id.btn_login_facebook).performClick();
        TestHost.idle(500);
        // The Facebook button shows a waiting dialog and starts Facebook's activity.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        Intent facebook = shadowOf(login).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // Returning RESULT_CANCELED with no data acts as the user backing out of Facebook, which
        // must close the dialog and leave the user logged out.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        TestHost.idle(500);
        assertFalse(waiting.isShowing());
        assertFalse(LoginUtils.isLogged());
    }
}

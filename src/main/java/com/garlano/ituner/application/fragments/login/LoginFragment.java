/*
 * Shows an email and password form with login, sign-up, password-recovery, Facebook and Google
 * buttons. The login and sign-up buttons first validate the fields locally, then call the
 * own-service login adapter with a flag that tells sign-up from login. The social buttons go
 * straight to their adapters, whose activity results come back through onActivityResult. Each
 * login it starts shows a non-cancelable progress dialog, which the LoginCallback methods dismiss
 * before showing a toast with the outcome. Navigation to recovery goes through a
 * LoginNavigationListener resolved at attach time.
 */
package com.garlano.ituner.application.fragments.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garlano.ituner.user.login.FacebookLoginAdapter;
import com.garlano.ituner.user.login.GoogleLoginAdapter;
import com.garlano.ituner.user.login.LoginCallback;
import com.garlano.ituner.user.login.MyTunerLoginAdapter;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;

public class LoginFragment extends Fragment implements View.OnClickListener, LoginCallback {

    /**
     * Each adapter is given this fragment as its callback, so its outcome arrives in
     * onLoginSuccess, onLoginError or onLoginCancel.
     */
    private final MyTunerLoginAdapter mMyTunerLoginAdapter = new MyTunerLoginAdapter(this);
    private final FacebookLoginAdapter mFacebookLoginAdapter = new FacebookLoginAdapter(this);
    private final GoogleLoginAdapter mGoogleLoginAdapter = new GoogleLoginAdapter(this);

    private LoginNavigationListener mListener;

    private TextInputLayout mEmailWrapper;
    private TextInputLayout mPasswordWrapper;

    /**
     * Created lazily by showDialog and reused across attempts.
     */
    private ProgressDialog mDialog;

    public LoginFragment() {
        // Required empty public constructor
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to both social adapters together with its request code.
        mFacebookLoginAdapter.onActivityResult(requestCode, resultCode, data);
        mGoogleLoginAdapter.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is checked first, then the parent fragment; if neither implements the
        // interface, attaching fails with a RuntimeException.
        if (context instanceof LoginNavigationListener) {
            mListener = (LoginNavigationListener) context;
        } else if (getParentFragment() instanceof LoginNavigationListener) {
            mListener = (LoginNavigationListener) getParentFragment();
        } else {
            throw new RuntimeException("Parent must implement LoginNavigationListener");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Login and sign-up share the same validation; they differ only in the boolean passed to
        // the adapter.
        if (id == R.id.btn_login || id == R.id.btn_signup) {

            // These stay null when a wrapper has no EditText, and the validators then receive
            // null.
            String email = null;
            String password = null;

            EditText editText = mEmailWrapper.getEditText();
            if (editText != null) {
                email = editText.getText().toString();
            }

            editText = mPasswordWrapper.getEditText();
            if (editText != null) {
                password = editText.getText().toString();
            }

            // Both fields are checked and flagged before anything is decided, so the user sees
            // every error at once.
            boolean isValidEmail = LoginUtils.isValidEmail(email);
            boolean isValidPassword = LoginUtils.isValidPassword(password);

            if (!isValidEmail) {
                mEmailWrapper.setError(getString(R.string.TRANS_LOGIN_ERROR_INVALID_EMAIL));
            } else {
                // Disabling the error clears a message left over from an earlier failed attempt.
                mEmailWrapper.setErrorEnabled(false);
            }

            if (!isValidPassword) {
                mPasswordWrapper.setError(getString(R.string.TRANS_LOGIN_ERROR_PASSWORD_LENGTH, 5));
            } else {
                mPasswordWrapper.setErrorEnabled(false);
            }

            if (isValidEmail && isValidPassword) {
                showDialog();
                mMyTunerLoginAdapter.login(getContext(), email, password, id == R.id.btn_signup);
            }

        } else if (id == R.id.btn_recover_pw) {

            // After onDetach the listener is null and the click is ignored. The email is forwarded
            // unvalidated, so it may be empty.
            if (mListener != null) {

                String email = null;
                EditText editText = mEmailWrapper.getEditText();
                if (editText != null) {
                    email = editText.getText().toString();
                }

                mListener.onNavigateToRecovery(email);
            }

        } else if (id == R.id.btn_login_facebook) {
            // Social logins skip the form validation entirely.
            showDialog();
            mFacebookLoginAdapter.login(this);
        } else if (id == R.id.btn_login_google) {
            showDialog();
            mGoogleLoginAdapter.login(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        mEmailWrapper = (TextInputLayout) v.findViewById(R.id.et_register_email_wrapper);
        mPasswordWrapper = (TextInputLayout) v.findViewById(R.id.et_register_password_wrapper);

        Button button = (Button) v.findViewById(R.id.btn_login);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (Button) v.findViewById(R.id.btn_signup);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (Button) v.findViewById(R.id.btn_recover_pw);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (Button) v.findViewById(R.id.btn_login_facebook);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (Button) v.findViewById(R.id.btn_login_google);
        if (button != null) {
            button.setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onLoginCancel() {
        dismissDialog();
    }

    @Override
    public void onLoginError(int errorCode, String errorMessage) {
        dismissDialog();
        // The adapter's error code is dropped in favour of -1, so the toast depends on the message
        // text.
        LoginUtils.showErrorToast(getContext(), -1, errorMessage);
    }

    @Override
    public void onLoginSuccess() {
        dismissDialog();
        String userName = LoginUtils.getUserName();
        String welcomeText = getString(R.string.TRANS_LOGIN_LOGGED_IN_AS, userName);
        // Success only dismisses the dialog and greets the user; no navigation happens here.
        Utils.showToast(getContext(), welcomeText, Toast.LENGTH_LONG);
    }

    private void dismissDialog() {
        // Posting to the UI thread lets callbacks from other threads dismiss the dialog; if the
        // activity is gone or finishing, nothing is dismissed.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            });
        }
    }

    private void showDialog() {
        // The reused dialog is configured again on every call, and it is only shown while an
        // activity is present and not finishing.
        if (mDialog == null) {
            mDialog = new ProgressDialog(getContext());
        }
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(getString(R.string.TRANS_GENERAL_LOADING));
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.show();
                }
            });
        }

    }

}

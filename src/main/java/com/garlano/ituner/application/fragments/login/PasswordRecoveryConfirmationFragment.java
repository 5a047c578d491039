/*
 * Completes a password reset: the user enters the email (prefilled from the argument), the reset
 * code and a new password. After local checks these are sent with the app codename to the
 * recover-password API. On a zero error code the fragment logs in with the new credentials through
 * the own-service login adapter. The progress dialog stays up from submission until a login
 * callback or a failure dismisses it, and showing and dismissing are posted to a main-looper
 * Handler so they work from any thread.
 */
package com.garlano.ituner.application.fragments.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.user.login.LoginCallback;
import com.garlano.ituner.user.login.MyTunerLoginAdapter;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class PasswordRecoveryConfirmationFragment extends Fragment implements View.OnClickListener, LoginCallback {

    /**
     * Bundle key for the email passed to newInstance and used to prefill the email field.
     */
    private static final String ARGS_EMAIL = "ARGS_EMAIL";

    /**
     * Bound to the main looper in the constructor, so dialog work can be posted before attach and
     * from background callbacks.
     */
    private Handler mUiHandler;

    private final MyTunerLoginAdapter mMyTunerLoginAdapter = new MyTunerLoginAdapter(this);

    private LoginNavigationListener mListener;

    private TextInputLayout mEmailWrapper;
    private TextInputLayout mCodeWrapper;
    private TextInputLayout mPasswordWrapper;

    private ProgressDialog mDialog;

    public PasswordRecoveryConfirmationFragment() {
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    public static PasswordRecoveryConfirmationFragment newInstance(String email) {
        Bundle b = new Bundle();
        b.putString(ARGS_EMAIL, email);
        PasswordRecoveryConfirmationFragment passwordRecoveryConfirmationFragment = new PasswordRecoveryConfirmationFragment();
        passwordRecoveryConfirmationFragment.setArguments(b);
        return passwordRecoveryConfirmationFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        if (id == R.id.btn_ok) {

            String email = null;
            String code = null;
            String password = null;

            if (mEmailWrapper.getEditText() != null) {
                email = mEmailWrapper.getEditText().getText().toString();
            }
            if (mCodeWrapper.getEditText() != null) {
                code = mCodeWrapper.getEditText().getText().toString();
            }
            if (mPasswordWrapper.getEditText() != null) {
                password = mPasswordWrapper.getEditText().getText().toString();
            }

            boolean isValidEmail = LoginUtils.isValidEmail(email);
            // The code is only required to be non-empty; any further check is left to the server.
            boolean isValidCode = !TextUtils.isEmpty(code);
            boolean isValidPassword = LoginUtils.isValidPassword(password);

            if (!isValidEmail) {
                mEmailWrapper.setError(getString(R.string.TRANS_LOGIN_ERROR_INVALID_EMAIL));
            } else {
                mEmailWrapper.setErrorEnabled(false);
            }

            if (!isValidCode) {
                mCodeWrapper.setError("Invalid reset code");
            } else {
                mCodeWrapper.setErrorEnabled(false);
            }

            if (!isValidPassword) {
                mPasswordWrapper.setError(getString(R.string.TRANS_LOGIN_ERROR_PASSWORD_LENGTH, 5));
            } else {
                mPasswordWrapper.setErrorEnabled(false);
            }

            if (isValidEmail && isValidCode && isValidPassword) {
                showDialog();
                // Final copies that the anonymous callback captures for the follow-up login.
                final String finalEmail = email;
                final String finalPassword = password;
                ListenableFuture<APIResponse.BaseResponse> baseResponseFuture = API.recoverPassword(email, code, password, AppSettingsManager.getInstance().getAppCodename());
                // The callback may run on the thread that completes the future, which is why
                // dialog changes are posted through mUiHandler.
                Futures.addCallback(baseResponseFuture, new FutureCallback<APIResponse.BaseResponse>() {
                    @Override
                    public void onSuccess(APIResponse.BaseResponse baseResponse) {
                        // Zero means the reset succeeded. The dialog is then left up and logging
                        // in with the new password follows; false selects login rather than
                        // sign-up, and the login callbacks dismiss the dialog.
                        if (baseResponse.mErrorCode == 0) {
                            mMyTunerLoginAdapter.login(getContext(), finalEmail, finalPassword, false);
                        } else {
                            LoginUtils.showErrorToast(getContext(), baseResponse.mErrorCode, baseResponse.mErrorMessage);
                            dismissDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Transport failures use -1 and the throwable's localized message.
                        LoginUtils.showErrorToast(getContext(), -1, t.getLocalizedMessage());
                        dismissDialog();
                    }
                });
            }

        } else if (id == R.id.btn_cancel) {
            if (mListener != null) {
                // Cancel only notifies the listener; a request already sent is not stopped.
                mListener.onCancel();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_password_recovery_confirmation, container, false);

        mEmailWrapper = (TextInputLayout) v.findViewById(R.id.et_recovery_email_wrapper);
        // Prefills the email. Without arguments the field gets an empty string, and the user can
        // still edit it.
        if (mEmailWrapper != null && mEmailWrapper.getEditText() != null) {
            String email = "";
            if (getArguments() != null) {
                email = getArguments().getString(ARGS_EMAIL);
            }
            mEmailWrapper.getEditText().setText(email);
        }

        mCodeWrapper = (TextInputLayout) v.findViewById(R.id.et_recovery_code_wrapper);

        mPasswordWrapper = (TextInputLayout) v.findViewById(R.id.et_recovery_password_wrapper);

        Button button = (Button) v.findViewById(R.id.btn_ok);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (Button) v.findViewById(R.id.btn_cancel);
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
        // The adapter's error code is replaced by -1, so the toast relies on the message.
        LoginUtils.showErrorToast(getContext(), -1, errorMessage);
    }

    @Override
    public void onLoginSuccess() {
        dismissDialog();
        String userName = LoginUtils.getUserName();
        String welcomeText = getString(R.string.TRANS_LOGIN_LOGGED_IN_AS, userName);
        // A successful reset ends with the same welcome toast as a normal login.
        Utils.showToast(getContext(), welcomeText, Toast.LENGTH_LONG);
    }

    private void dismissDialog() {
        // Posted with no activity check, so it runs even when called from a future's thread; a
        // dialog that was never created is skipped.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }

    private void showDialog() {
        if (mDialog == null) {
            // The dialog is built from getContext(), so the first showDialog has to happen while
            // the fragment is attached.
            mDialog = new ProgressDialog(getContext());
        }
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(getString(R.string.TRANS_GENERAL_LOADING));
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mDialog.show();
            }
        });
    }
}

/*
 * Shows a password-recovery screen with an email field, pre-filled from the email given to
 * newInstance. onAttach takes the navigation listener from the hosting activity or the parent
 * fragment, and onDetach clears it; every use of the listener checks it for null first. The OK
 * button validates the address and only then sends an asynchronous recovery request. On success it
 * moves to the confirmation screen, and on failure it shows the error as a toast. Cancel and skip
 * hand control straight back to the listener.
 */
package com.garlano.ituner.application.fragments.login;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

@SuppressWarnings("WeakerAccess")
public class PasswordRecoveryFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the email and onCreateView reads it back.
     */
    private static final String ARGS_EMAIL = "ARGS_EMAIL";

    private TextInputLayout mEmailWrapper;

    private LoginNavigationListener mListener;

    public PasswordRecoveryFragment() {
        // Required empty public constructor.
    }

    /**
     * The email travels in the arguments bundle, not a constructor parameter, so it is still there
     * when the framework recreates the fragment through the empty constructor.
     */
    public static PasswordRecoveryFragment newInstance(final String email) {
        final Bundle bundle = new Bundle();
        bundle.putString(ARGS_EMAIL, email);

        final PasswordRecoveryFragment fragment = new PasswordRecoveryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The activity is tried first and the parent fragment second, so the fragment works either
        // directly in an activity or nested. If neither implements the listener, attaching fails
        // at once.
        if (context instanceof LoginNavigationListener) {
            mListener = (LoginNavigationListener) context;
        } else if (getParentFragment() instanceof LoginNavigationListener) {
            mListener = (LoginNavigationListener) getParentFragment();
        } else {
            throw new RuntimeException("Parent must implement PasswordRecoveryFragment.UIListener");
        }
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.btn_ok) {
            String email = null;
            // getEditText() is null when the wrapper has no EditText child. In that case email
            // stays null and goes to isValidEmail as is.
            if (mEmailWrapper.getEditText() != null) {
                email = mEmailWrapper.getEditText().getText().toString();
            }

            if (!LoginUtils.isValidEmail(email)) {
                // The error stays on the wrapper until a later valid submit turns it off through
                // setErrorEnabled(false).
                mEmailWrapper.setError(getString(R.string.TRANS_LOGIN_ERROR_INVALID_EMAIL));
            } else { // If email is valid

                // No invalid email
                mEmailWrapper.setErrorEnabled(false);

                // API Call
                final String finalEmail = email;

                // The request completes asynchronously, so the email is held in a final local that
                // the anonymous callback can capture.
                Futures.addCallback(
                        API.requestPasswordRecovery(email, AppSettingsManager.getInstance().getAppCodename()),
                        new FutureCallback<APIResponse.BaseResponse>() {
                            @Override
                            public void onFailure(final Throwable t) {
                                // A failure only shows a toast with the exception's localized
                                // message; the user stays on this screen and can retry.
                                LoginUtils.showErrorToast(getContext(), -1, t.getLocalizedMessage());
                            }

                            @Override
                            public void onSuccess(final APIResponse.BaseResponse result) {
                                // The listener is null after onDetach, so a response that arrives
                                // after the fragment has left its host is dropped.
                                if (mListener != null) {
                                    mListener.onNavigateToRecoveryConfirmation(finalEmail);
                                }
                            }
                        });
            }

        } else if (id == R.id.btn_cancel) {
            if (mListener != null) {
                mListener.onCancel();
            }
        } else if (id == R.id.btn_skip) {
            if (mListener != null) {
                // Skip goes to the confirmation screen with the raw field text and no validation,
                // or with null if there is no EditText.
                String email;
                if (mEmailWrapper.getEditText() != null) {
                    email = mEmailWrapper.getEditText().getText().toString();
                } else {
                    email = null;
                }
                mListener.onNavigateToRecoveryConfirmation(email);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_password_recovery, container, false);

        mEmailWrapper = (TextInputLayout) view.findViewById(R.id.et_recovery_email_wrapper);
        if (mEmailWrapper != null && mEmailWrapper.getEditText() != null) {
            // The empty-string fallback applies only when there are no arguments at all.
            final String email = (getArguments() != null ? getArguments().getString(ARGS_EMAIL) : "");
            mEmailWrapper.getEditText().setText(email);
        }

        final Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        if (btnOk != null) {
            btnOk.setOnClickListener(this);
        }

        final Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(this);
        }

        final Button btnSkip = (Button) view.findViewById(R.id.btn_skip);
        if (btnSkip != null) {
            btnSkip.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The null checks in onClick and in the API callback rely on this reset.
        mListener = null;
    }
}

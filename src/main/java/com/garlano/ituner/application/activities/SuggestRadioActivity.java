/*
 * Collects a radio suggestion with a required name, a required website and an optional stream URL,
 * and sends it to the API together with the device token, the user token and the app codename. The
 * activity closes when the server answers with error code 0. Any other answer or a failed request
 * shows a network-error toast and leaves the form open. Cancel closes it without sending.
 */
package com.garlano.ituner.application.activities;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

public class SuggestRadioActivity extends FragmentActivity implements View.OnClickListener {

    // UI references
    private TextInputLayout mNameWrapper;
    /**
     * Each wrapper's getEditText may return null, which onClick checks before reading text.
     */
    private TextInputLayout mWebsiteWrapper, mStreamUrlWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_new_radio);

        // UI
        mNameWrapper = (TextInputLayout) findViewById(R.id.et_radio_name_wrapper);
        mWebsiteWrapper = (TextInputLayout) findViewById(R.id.et_radio_website_wrapper);
        mStreamUrlWrapper = (TextInputLayout) findViewById(R.id.et_radio_stream_url_wrapper);
        ((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
    }

    /*
 * Interfaces
 */
    /* Events */
    @Override
    public void onClick(View v) {
        // One listener serves both buttons and dispatches on the view id.
        int vId = v.getId();
        if (vId == R.id.btn_ok) {
            // Get value from EditText
            String name = mNameWrapper.getEditText() != null ? mNameWrapper.getEditText().getText().toString() : null;
            String website = mWebsiteWrapper.getEditText() != null ? mWebsiteWrapper.getEditText().getText().toString() : null;
            // The stream URL is never validated, so an empty string or null is sent as it is.
            String streamUrl = mStreamUrlWrapper.getEditText() != null ? mStreamUrlWrapper.getEditText().getText().toString() : null;
            // Only emptiness is checked, so a name of a single space counts as valid.
            boolean nameValid = name != null && !name.isEmpty();
            boolean websiteValid = website != null && !website.isEmpty();

            // Handle errors
            if (!nameValid) {
                // Each field's error is set or cleared on its own, so both errors can show at
                // once.
                mNameWrapper.setError(getString(R.string.TRANS_SUGGESTION_FIELDS_ERROR));
            }
            else {
                // Disabling the error removes a message left from an earlier failed attempt.
                mNameWrapper.setErrorEnabled(false);
            }
            if (!websiteValid) {
                mWebsiteWrapper.setError(getString(R.string.TRANS_SUGGESTION_FIELDS_ERROR));
            }
            else {
                mWebsiteWrapper.setErrorEnabled(false);
            }

            // Send only if both required fields are valid
            if(nameValid && websiteValid) {

                // Send radio suggestion
                Futures.addCallback(
                        API.suggestRadio(
                                Preferences.getDeviceToken(),
                                LoginUtils.getUserToken(),
                                AppSettingsManager.getInstance().getAppCodename(),
                                name, website, streamUrl
                        ),
                        new FutureCallback<APIResponse.BaseResponse>() {
                            @Override
                            public void onSuccess(APIResponse.BaseResponse baseResponse) {
                                // Success requires a non-null response with error code 0; any
                                // other code gets the same toast as a failed request.
                                if (baseResponse != null && baseResponse.mErrorCode == 0) {
                                    finish();
                                }
                                else {
                                    Utils.showToast(getApplicationContext(), getString(R.string.TRANS_NETWORK_ERROR));
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                // The activity stays open after a failure, so the user can press
                                // OK again to retry.
                                Utils.showToast(getApplicationContext(), getString(R.string.TRANS_NETWORK_ERROR));
                            }
                        });
            }
        }
        else if (vId == R.id.btn_cancel) {
            // Cancel closes the screen without sending anything.
            finish();
        }
    }
}

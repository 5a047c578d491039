/*
 * Shows an HTML in-app message in a dialog and reports to its delegate how the dialog was closed.
 * The constructor reads inline HTML from the settings, or a content URL if there is no HTML, plus
 * a dismiss identifier. execute() then builds the dialog on the main thread and keeps it in
 * currentWebDialog. Taps on links that the page script has tagged reach shouldStartLoadingURL,
 * which opens the target URL and queues didClickOnButtonWithIdentifier to close the dialog and
 * report that URL. The close button, back or an outside touch runs the cancel listener instead,
 * which queues didDismissWebview to report the dismiss identifier.
 */
package com.garlano.agcrossselling2.action;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.R;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2LayoutParamsBackwardsCompatible;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;

import java.net.URI;
import java.util.AbstractMap;

public class AGCrossSelling2ActionWeb extends AGCrossSelling2Action implements AGCrossSelling2ActionWebView.Delegate {

    /**
     * Dialog on screen, or null before it is shown and after it is closed; the click, close-button
     * and cancel paths all read or clear it.
     */
    private Dialog currentWebDialog;

    /**
     * Reported to the delegate when the dialog is cancelled rather than closed through a tagged
     * link; "dismiss" unless the settings give one.
     */
    private String dismissIdentifier;

    private String htmlContent;

    private String htmlContentURL;

    private AGCrossSelling2URLProcessor urlProcessor;

    public AGCrossSelling2ActionWeb(AbstractMap<String, Object> actionSettings, AGCrossSelling2ActionDelegate delegate) {
        super(actionSettings);
        this.type = AGCrossSelling2ActionType.AGCrossSelling2ActionTypeHTML;
        this.delegate = delegate;
        this.urlProcessor = (AGCrossSelling2URLProcessor) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_URL_PROCESSOR);

        // Inline HTML takes priority: when both keys are present the URL is never read, so at most
        // one of htmlContent and htmlContentURL is set.
        if (actionSettings.containsKey(AGCrossSelling2Keys.ATTR_IAM_HTML_CONTENT)) {
            this.htmlContent = (String) actionSettings.get(AGCrossSelling2Keys.ATTR_IAM_HTML_CONTENT);
        } else if (actionSettings.containsKey(AGCrossSelling2Keys.ATTR_IAM_HTML_CONTENT_URL)) {
            this.htmlContentURL = (String) actionSettings.get(AGCrossSelling2Keys.ATTR_IAM_HTML_CONTENT_URL);
        }

        if (actionSettings.containsKey(AGCrossSelling2Keys.ATTR_IAM_HTML_DISMISS_IDENTIFIER)) {
            this.dismissIdentifier = (String) actionSettings.get(AGCrossSelling2Keys.ATTR_IAM_HTML_DISMISS_IDENTIFIER);
        } else {
            this.dismissIdentifier = "dismiss";
        }
    }

    private void ShowWebView() {
        // Posting to the main looper makes the dialog and view work run on the UI thread, whatever
        // thread execute() is called from.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    Point displaySize = getScreenSizeWithOrientation();
                    // The dialog takes 90% of the width and 80% of the height; a 1080x1920 screen
                    // gives 972x1536, truncated by the int cast.
                    displaySize.x = (int) (displaySize.x * 0.9);
                    displaySize.y = (int) (displaySize.y * 0.8);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT,
                            AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT);


                    Context mContext = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();

                    Dialog mWebDialog;

                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    View layoutView = inflater.inflate(R.layout.action_webview, null);

                    // Size the View like the full screen size for API
                    // compatibility, then use a margin on the Dialog itself
                    layoutView.setLayoutParams(lp);

                    ImageView closeButton = (ImageView) layoutView.findViewById(R.id.close_button);
                    closeButton.setClickable(true);
                    // The close button cancels the dialog through dismissDialog, so it reports the
                    // dismiss identifier just like an outside touch.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dismissDialog();
                        }
                    });

                    mWebDialog = new Dialog(mContext);
                    // Stored before show() so that the close button and the link path can reach
                    // the dialog.
                    AGCrossSelling2ActionWeb.this.currentWebDialog = mWebDialog;
                    AGCrossSelling2ActionWebView webView = new AGCrossSelling2ActionWebView(mContext, AGCrossSelling2ActionWeb.this);

                    ViewGroup content = (ViewGroup) layoutView.findViewById(R.id.webview_container);
                    content.addView(webView);

                    webView.setBackgroundColor(Color.WHITE);
                    lp = new LinearLayout.LayoutParams(
                            AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT,
                            AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT);
                    webView.setLayoutParams(lp);
                    webView.setClickable(true);

                    // A URL, which is set only when no inline HTML was given, is loaded directly;
                    // otherwise the HTML is loaded with no base URL.
                    if (htmlContentURL != null) {
                        webView.loadUrl(htmlContentURL);
                    } else {
                        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
                    }

                    mWebDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // The layout's MATCH_PARENT size is bounded by this 90%/80% size given to the
                    // dialog content.
                    mWebDialog.setContentView(layoutView, new ViewGroup.LayoutParams(displaySize.x, displaySize.y));
                    // Transparent window background so that only the inflated layout shows, not
                    // the default dialog frame.
                    mWebDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    mWebDialog.setCancelable(true);
                    mWebDialog.setCanceledOnTouchOutside(true);

                    //Set Cancel Listener to Dismiss dialog when user touches outside of dialog
                    mWebDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            // The dismiss report is handed to the AGCS2 queue rather than run
                            // inside the UI callback.
                            AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                                @Override
                                public void run() {
                                    didDismissWebview();
                                }
                            });
                        }
                    });

                    mWebDialog.show();
                } catch (Exception e) {
                    // Any failure while building the dialog is only logged; no dialog appears and
                    // the delegate gets no callback from this method.
                    AGCrossSelling2Logger.logException(e);
                }
            }
        });
    }

    public static AGCrossSelling2ActionWeb actionWithSettingsAndDelegate(AbstractMap<String, Object> actionSettings, AGCrossSelling2ActionDelegate delegate) {
        return new AGCrossSelling2ActionWeb(actionSettings, delegate);
    }

    @SuppressLint("NewApi")
    private Point getScreenSizeWithOrientation() {
        Context mContext = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();

        WindowManager w = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE));
        Display d = w.getDefaultDisplay();
        Point screenDimensions = new Point();
        // getSize is used from API 13; older versions fall back to the display's width and height
        // getters, and both give the size in the current orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            d.getSize(screenDimensions);
        } else {
            screenDimensions.x = d.getWidth();
            screenDimensions.y = d.getHeight();
        }
        return screenDimensions;
    }

    void didClickOnButtonWithIdentifier(String buttonIdentifier) {
        // Returns quietly when no dialog is open, for example when a second queued click arrives
        // after the first has already closed it.
        if (this.currentWebDialog == null) {
            return;
        }
        // Without its cancel listener, so that the tap is not reported a second time as a dismiss.
        this.currentWebDialog.setOnCancelListener(null);
        this.dismissDialog();
        // The action is marked finished before the delegate hears about it.
        finishedExecuting();
        this.delegate.actionfinishedWithButtonIdentifier(this, buttonIdentifier);
    }

    void didDismissWebview() {
        finishedExecuting();
        this.delegate.actionfinishedWithButtonIdentifier(this, this.dismissIdentifier);
        // Cleared here for the back and outside-touch paths, where dismissDialog does not run.
        this.currentWebDialog = null;
    }

    void dismissDialog() {
        // cancel() rather than dismiss(), so the cancel listener fires and reports the dismiss
        // identifier unless the caller removed it first; requires an open dialog.
        this.currentWebDialog.cancel();
        this.currentWebDialog = null;
    }

    @Override
    public void execute() {
        super.execute();

        this.ShowWebView();
    }

    @Override
    public boolean shouldStartLoadingURL(java.net.URI theUrl) {
        // This value is what shouldOverrideUrlLoading returns: true keeps the WebView from loading
        // the URL itself, false lets it navigate normally.
        boolean shouldStart = false;

        // Links rewritten by the page script carry the "agcs2." host prefix
        if (theUrl.getHost() != null && theUrl.getHost().startsWith("agcs2.")) {

            shouldStart = true;

            final String buttonIdentifier = theUrl.toString().replaceFirst("agcs2\\.", "");

            String serviceUrl = buttonIdentifier;
            if (serviceUrl == null || serviceUrl.equals("")) {
                serviceUrl = "/";
            }

            if (buttonIdentifier != null) {
                AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                    @Override
                    public void run() {
                        didClickOnButtonWithIdentifier(buttonIdentifier);
                    }
                });
            }
            // Opened at once on the current thread, before the queued click handler closes the
            // dialog.
            this.urlProcessor.openURL(serviceUrl);

        }

        return shouldStart;
    }


}

package com.garlano.agcrossselling2.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;

import java.net.URI;

public class AGCrossSelling2ActionWebView extends WebView {
    private String mJSScheme = "";
    private int mViewTag;
    private Delegate delegate;

    @SuppressLint("SetJavaScriptEnabled")
    public AGCrossSelling2ActionWebView(Context ctx, Delegate theDelegate) {
        super(ctx);
        this.delegate = theDelegate;

        setFocusable(true);
        setFocusableInTouchMode(true);

        getSettings().setSupportZoom(false);
        // JavaScript is needed for the link-rewriting script run in onPageFinished.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(false);

        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Created after the delegate is stored, since the client keeps its own reference to it.
        setWebViewClient(new AGCrossSelling2ActionWebViewClient(this.delegate));

        getSettings().setSupportMultipleWindows(true);
    }

    public void setScalesPageToFit(boolean enable) {
        // Only toggles zoom support; no viewport or overview setting is changed.
        getSettings().setSupportZoom(enable);
    }

    class AGCrossSelling2ActionWebViewClient extends WebViewClient {
        public Delegate delegate;

        private static final String hrefParserJavascriptString = "function processElement(element){" +
                "var href = element.href;" +
                "href = href.replace(\"http://\",\"http://agcs2.\").replace(\"https://\",\"https://agcs2.\");" +
                "element.setAttribute(\"href\",href);" +
                "element.removeAttribute(\"target\")" +
                "}var links = document.getElementsByTagName(\"a\");for (var i=0; i<links.length; i++) {processElement(links[i]);};";


        public AGCrossSelling2ActionWebViewClient(Delegate theDelegate) {
            super();
            this.delegate = theDelegate;
        }

        @SuppressLint("NewApi")
        private void evalJavascriptInWebview(WebView webView, String javascript) {
            // evaluateJavascript exists from API 19; older versions run the script as a
            // javascript: URL wrapped in a function, so its variables stay local.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(javascript, null);
            } else {
                webView.loadUrl("javascript:(function(){" + javascript + "})()");
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d("WebView", "onLoadResource url:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs after every finished load, so each page shown gets its links rewritten.
            evalJavascriptInWebview(view, hrefParserJavascriptString);

            AGCrossSelling2Logger.log("onPageFinished url:" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            AGCrossSelling2Logger.log("onReceivedError url:" + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AGCrossSelling2Logger.log("shouldOverrideUrlLoading url:" + url);

            java.net.URI theUrl = null;
            try {
                // URI.create throws IllegalArgumentException on malformed input; the URL is then
                // only logged and result stays false, so the WebView loads it itself.
                theUrl = java.net.URI.create(url);
            } catch (IllegalArgumentException e) {
                AGCrossSelling2Logger.log("shouldOverrideUrlLoading malformed url:" + url);
            }

            boolean result = false;

            if (theUrl != null) {
                result = delegate.shouldStartLoadingURL(theUrl);
            }
            return result;
        }


    }

    /**
     * Decides for each parsed link whether the WebView should be kept from loading it; returning
     * true means the delegate handles the link.
     */
    public interface Delegate {
        boolean shouldStartLoadingURL(java.net.URI theUrl);
    }


    public void setWebViewRect(int x, int y, int width, int height) {
        // Places the view at (x, y) through left and top margins with top-left gravity, which
        // takes effect inside a FrameLayout parent.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = width;
        lp.height = height;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        this.setLayoutParams(lp);
    }

}

/*
 * Shows a web page inside a preference dialog, with the address taken from the url attribute of
 * the preference's XML declaration. Each time the dialog builder is prepared, a fresh layout is
 * inflated and its WebView starts loading that address. The shared client then hides that layout's
 * progress bar once a page finishes.
 */
package com.garlano.ituner.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garlano.itunerlib.R;

/**
 * Displays a DialogPreference with a WebView inside it.
 */
public class WebViewPreference extends DialogPreference
{
    protected String mUrl;

    private ProgressBar mProgressBar;
    
	public WebViewPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The styled attributes are recycled right after the url is read, as TypedArray requires.
		final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.WebViewPreference);
        mUrl = typedArray.getString(R.styleable.WebViewPreference_url);
        typedArray.recycle();
	}
    

    private WebViewClient mWebViewClient = new WebViewClient()
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // findViewById returns null when the layout has no progress_bar view, so this check
            // keeps the callback from failing in that case.
            if (mProgressBar != null)
            {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    };


    @Override
    @SuppressLint("InflateParams")
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.webviewpreference_layout, null);
        
        mProgressBar = (ProgressBar)layout.findViewById(R.id.progress_bar);

        WebView webView = (WebView)layout.findViewById(R.id.webview);
        webView.setWebViewClient(mWebViewClient);
        webView.loadUrl(mUrl);
        
        builder.setView(layout);

        builder.setNegativeButton("", null);
    }
}

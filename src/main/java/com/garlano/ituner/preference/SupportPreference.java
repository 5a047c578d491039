/*
 * Extends a web view preference so its page URL carries the device locale. The dialog gets a
 * cancel button and a second button that opens an email chooser. The email is prefilled with the
 * app name, version, device maker and model, and Android release. The constructor substitutes the
 * URL-encoded locale into mUrl after the superclass has set it. onPrepareDialogBuilder adds the
 * two buttons after the superclass has prepared the web content.
 */
package com.garlano.ituner.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class SupportPreference extends WebViewPreference {

	private static final String EMAIL = "help@support.example";
	private static final String MESSAGE = "Application: %s\nVersion: %s\nDevice: %s\nAndroid version: %s";

	public SupportPreference(final Context context, AttributeSet attrs) {
		super(context, attrs);
		String lang = "en_US";
		try {
			// Locale.toString gives a form such as "en_US". Encoding keeps it fit for a URL, and
			// the preset "en_US" remains if encoding throws.
			lang = URLEncoder.encode(context.getResources().getConfiguration().locale.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			//No action needed
		}
		// mUrl must contain a format placeholder for the locale. This has to run after super,
		// which is where mUrl is set.
		mUrl = String.format(mUrl, lang);
	}

	@Override
	@SuppressLint("InflateParams")
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setNegativeButton(getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.setPositiveButton(getContext().getString(R.string.TRANS_SUPPORT_POSITIVE), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The four values fill the four %s slots of MESSAGE in order: app name, version
				// name, maker plus model, and Android release.
				String message = String.format(Locale.US,
						SupportPreference.MESSAGE,
						getContext().getString(R.string.app_name),
						MyApplication.getInstance().getVersionName(),
						Build.MANUFACTURER + " " + Build.MODEL,
						Build.VERSION.RELEASE);

	            // ACTION_SENDTO with a mailto data URI limits the chooser to apps that handle
	            // email addresses.
	            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
	            emailIntent.setType("text/plain");
	            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name) + "Help");
	            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
	            emailIntent.setData(Uri.parse("mailto:" + "help@support.example"));
	            getContext().startActivity(Intent.createChooser(emailIntent, getContext().getString(R.string.app_name) + "Help"));
			}
		});
	}
}

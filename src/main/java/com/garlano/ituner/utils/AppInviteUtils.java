/*
 * Builds and launches the app-invite screen from an activity or a fragment, then reports the sent
 * invitation ids to the backend once the caller forwards the activity result to onInviteResult.
 */
package com.garlano.ituner.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.util.Arrays;
import java.util.List;

public class AppInviteUtils
{
	/**
	 * onInviteResult checks this request code, so callers may forward every result and unrelated
	 * ones are ignored.
	 */
	private static final int REQUEST_INVITE = 0x123;

	private static Intent getAppInviteFlowIntent( Context context )
	{
		// The tracking id comes from the manifest metadata under the key named by this string
		// resource, and defaults to an empty string when absent.
		String analyticsAppTrackingId = MyApplication.getInstance().getMetadataBundle().getString(
		MyApplication.getInstance().getString(com.garlano.itunerlib.R.string.manifest_key_analytics_google_analytics), "" );
		String iosClientId = context.getString( R.string.ios_app_client_id );

		AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder(context.getString(R.string.TRANS_APPINVITE_TITLE))
		        .setMessage(String.format("%s - %s", context.getString(R.string.app_name), context.getString(R.string.TRANS_APPINVITE_MESSAGE)))
		        .setDeepLink( Uri.parse("https://radio-app.example/invite") )
		        .setGoogleAnalyticsTrackingId(analyticsAppTrackingId);

		// The iOS target is added only when an iOS client id is configured.
		if(!iosClientId.isEmpty())
			builder.setOtherPlatformsTargetApplication(AppInviteInvitation.IntentBuilder.PlatformMode.PROJECT_PLATFORM_IOS, iosClientId);

		return builder.build();
	}

	public static void startInviteFlow(Activity activity)
	{
		activity.startActivityForResult(getAppInviteFlowIntent(activity), REQUEST_INVITE);
	}

	public static void startInviteFlow(Fragment fragment)
	{
		fragment.startActivityForResult(getAppInviteFlowIntent(fragment.getContext()), REQUEST_INVITE);
	}

	public static void onInviteResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_INVITE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Registers the ids together with the app codename and device token; both
				// callbacks are empty, so the outcome of the request changes nothing on the
				// device.
				List<String> invitationIds = Arrays.asList(AppInviteInvitation.getInvitationIds(resultCode, data));

				Futures.addCallback(API.registerInvites(AppSettingsManager.getInstance().getAppCodename(),
								Preferences.getDeviceToken(), invitationIds), new FutureCallback<APIResponse.BaseResponse>() {
					@Override
					public void onSuccess(APIResponse.BaseResponse response) {
						// Do nothing
					}

					@Override
					public void onFailure(Throwable t) {
						// Do nothing (failed to send invites to the server)
					}
				});
			}
		}
	}
}

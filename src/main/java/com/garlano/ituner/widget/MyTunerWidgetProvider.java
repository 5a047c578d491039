/*
 * Keeps the widget in step with the player. onReceive copies the extras MediaService sends into
 * static fields, then hands the intent to the base class, which calls onUpdate for update
 * broadcasts; onUpdate draws only from those fields. Because the fields are static, a later update
 * the system asks for draws the last values received, as long as the process lives.
 */
package com.garlano.ituner.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.garlano.ituner.application.activities.SplashActivity;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.itunerlib.R;

/**
 * Home-screen widget showing what MediaService.updateWidget sends: title, subtitle, cover (PNG
 * bytes) and player state, with a play/stop button. A tap elsewhere opens the app. The last values
 * are kept for the updates the system asks for itself.
 */
public class MyTunerWidgetProvider extends AppWidgetProvider {

    /**
     * Each key is this prefix plus the field name, so the sender has to build the same strings.
     */
    private static final String EXTRA_PREFIX = "MyTunerWidgetProvider.";

    private static String mTitle;
    private static String mSubitle;
    private static boolean hasPlayable;
    private static byte[] mImage;
    private static int mPlayerState; // 0 stopped, 1 loading, 2 playing, 3 paused

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state key alone marks a player payload. Other broadcasts leave the stored values as
        // they are, and any extra missing from a payload becomes null, false or 0.
        if (intent.hasExtra(EXTRA_PREFIX + "mPlayerState")) {
            mTitle = intent.getStringExtra(EXTRA_PREFIX + "mTitle");
            mSubitle = intent.getStringExtra(EXTRA_PREFIX + "mSubitle");
            hasPlayable = intent.getBooleanExtra(EXTRA_PREFIX + "hasPlayable", false);
            mImage = intent.getByteArrayExtra(EXTRA_PREFIX + "mImage");
            mPlayerState = intent.getIntExtra(EXTRA_PREFIX + "mPlayerState", 0);
        }
        // This must run after the copy, so that the update the base class dispatches draws the new
        // values.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_player);

        // Without a playable, the app name and the nothing-playing text are shown instead of
        // whatever title is stored.
        views.setTextViewText(R.id.widget_title, hasPlayable ? mTitle : context.getString(R.string.app_name));
        views.setTextViewText(R.id.widget_subtitle, hasPlayable ? mSubitle : context.getString(R.string.widget_nothing_playing));
        // Null or zero-length bytes fall back to the launcher icon.
        if (mImage != null && mImage.length > 0) {
            views.setImageViewBitmap(R.id.widget_cover, BitmapFactory.decodeByteArray(mImage, 0, mImage.length));
        } else {
            views.setImageViewResource(R.id.widget_cover, R.mipmap.ic_launcher);
        }
        // Loading counts as active, so the button shows pause while buffering; the spinner is
        // shown only in the loading state.
        boolean active = mPlayerState == MediaService.PLAYER_STATE_LOADING || mPlayerState == MediaService.PLAYER_STATE_PLAYING;
        views.setImageViewResource(R.id.widget_play_stop, active ? R.drawable.mytuner_vec_pause : R.drawable.mytuner_vec_play);
        views.setViewVisibility(R.id.widget_loading, mPlayerState == MediaService.PLAYER_STATE_LOADING ? View.VISIBLE : View.GONE);

        Intent command = MediaServiceCommandHelper.getIntentForPlayStopCommand(context, "WIDGET");
        views.setOnClickPendingIntent(R.id.widget_play_stop,
                PendingIntent.getService(context, 0, command, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class), 0));

        // One RemoteViews is applied to every id given, so all placed widgets show the same
        // content.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}

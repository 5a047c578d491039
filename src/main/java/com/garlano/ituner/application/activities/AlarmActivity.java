/*
 * Shows a wake-up screen over the lock screen for whatever the media service is playing, and lets
 * the user dismiss, snooze or keep the playback. onCreate sets the window flags and binds the
 * views and buttons. onStart registers a receiver for player events and draws once; every later
 * player broadcast redraws through updateViews until onStop unregisters it. All playback data is
 * read from the static MediaService.sService, which may be null, so each read falls back to null
 * and the views then show their defaults.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.utils.AlarmScheduler;
import com.garlano.ituner.utils.picasso.transformations.BlurTransformation;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

public class AlarmActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView mIvIcon, mIvBlurredBg;
    private TextView mTvSubtitle, mTvTitle;

    private void updateViews() {
        // Both reads check sService first, so with no running service every value below ends up on
        // its fallback path.
        Playable currentPlayable = (MediaService.sService!= null)?MediaService.sService.getCurrentPlayable():null;
        Music currentMusic = (MediaService.sService!= null)?MediaService.sService.getCurrentMusic():null;

        String image = currentMusic != null ? currentMusic.getImage() : null;
        String imageFromPlayable = currentPlayable != null ? currentPlayable.getImageURL(true) : null;

        // Image choice: the music image wins, then the playable's image URL, and an empty string
        // counts as missing in both. For example, music image "" with playable image "x" gives
        // "x", and both empty gives null.
        if (image == null || image.isEmpty()){

            if (imageFromPlayable!=null && !imageFromPlayable.isEmpty())
                image = imageFromPlayable;
            else
                image = null;
        }

        if (image != null && !image.isEmpty()) {
            Picasso.with(AlarmActivity.this).load(image).into(mIvIcon);
            // The blurred background loads the same image, transformed using the background view's
            // current width and height.
            Picasso.with(AlarmActivity.this).load(image).transform(new BlurTransformation(mIvBlurredBg.getWidth(),
                    mIvBlurredBg.getHeight(), 10)).into(mIvBlurredBg);

        } else {
            // With no image only the icon is reset to the placeholder; the blurred background
            // keeps whatever it last showed.
            mIvIcon.setImageResource(R.drawable.mytuner_vec_placeholder_stations);
        }

        CharSequence title = currentPlayable != null ? currentPlayable.getTitle(this) : null;
        if (mTvTitle != null)
            mTvTitle.setText(title == null ? String.format("Welcome to %s!", getString(R.string.app_name)) : title);

        CharSequence subTitle = currentPlayable != null ? currentPlayable.getSubTitle(this) : null;
        String metaData = (MediaService.sService!= null)? MediaService.sService.getCurrentMetadataString() : null;

        // A non-empty metadata string from the service takes priority over the playable's
        // subtitle. If both are missing the subtitle is cleared to "".
        if (metaData != null && !metaData.isEmpty() && mTvSubtitle != null)
            mTvSubtitle.setText(metaData);
        else if (mTvSubtitle != null)
            mTvSubtitle.setText(subTitle != null?subTitle:"");
    }

    @Override
    public void onClick(View v) {

        final int id = v.getId();

        // The dismiss button stops playback before closing the screen.
        if (id == R.id.btn_dismiss_alarm) {

            //Stop playing
            MediaServiceCommandHelper.issueStopCommand(this, "");

            finish();

        } else if (id == R.id.btn_keep_playing) {
            // Keep playing only closes the screen and leaves playback running.
            finish();

        } else {
            //Stop playing
            MediaServiceCommandHelper.issueStopCommand(this, "");

            // Any other clicked id takes this branch, which is the snooze button. It stops
            // playback, asks AlarmScheduler to snooze, then closes.
            AlarmScheduler.snoozeAlarm(this);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        // These flags let the screen turn on and show above the keyguard, so the alarm UI is
        // visible without unlocking.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        mTvTitle = findViewById(R.id.tv_title);
        mTvSubtitle = findViewById(R.id.tv_subtitle);
        mIvIcon = findViewById(R.id.iv_icon);
        mIvBlurredBg = findViewById(R.id.iv_sp_blurred_bg);

        findViewById(R.id.btn_dismiss_alarm).setOnClickListener(this);
        findViewById(R.id.btn_snooze_alarm).setOnClickListener(this);
        findViewById(R.id.btn_keep_playing).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is active only between onStart and onStop, so views update only while
        // visible. The immediate updateViews call catches up on any state that changed before
        // registration.
        EventsHelper.registerReceiver(this, mEventReceiver,
                "com.garlano.mytuner.events.EVENT_PLAYER_UPDATE_RELATED",
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED"
        );

        updateViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    /**
     * Ignores which event arrived and always redraws the whole screen.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateViews();
        }
    };
}

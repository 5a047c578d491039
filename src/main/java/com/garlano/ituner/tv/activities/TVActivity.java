/*
 * Serves as the main TV screen: on creation it requests a location update, opens a podcast's
 * episode grid when launched with a podcast id, starts ad handling, binds to the app's service
 * and, on Android TV only, posts recommendations. The service binding is held from onCreate to
 * onDestroy through mServiceToken, with empty connection callbacks. Ad handling follows the
 * activity's start, stop and destroy calls, and the search key opens TVSearchActivity.
 */
package com.garlano.ituner.tv.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatDelegate;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.tv.model.RecommendationFactory;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;

public class TVActivity extends Activity implements ServiceConnection {

    /* LifeCycle
    -------------------------------------------------- */
    static {
        // Runs once when the class loads, before any instance inflates a layout, so vector
        // drawables referenced from resources can be loaded through the support library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);

        MytunerLocationManager.triggerLocationUpdate(this);

        // Open the podcast's episode grid when a podcast id was passed in
        long podcastId = getIntent() != null ? getIntent().getLongExtra("intent_podcast_id", -1) : -1;
        // -1 marks that no podcast id was given, both when the extra is absent and when there is
        // no intent.
        if (podcastId != -1) {
            Podcast podcast = Podcast.get(MyApplication.getInstance().getDaoSession(), podcastId);
            PodcastEpisodeEntity navEntity = new PodcastEpisodeEntity();
            navEntity.setFilters(null, podcast);
            Intent intent = new Intent(this, TVNavigationGridActivity.class);
            intent.putExtra(TVNavigationGridActivity.EXTRA_NAV_ENTITY, navEntity);
            startActivity(intent);
        }

        AdManager.getInstance().onCreate(this, -1);

        // Releases any binding this instance already holds before making a new one, so only one
        // token is kept and onDestroy can release it.
        if (mServiceToken != null) {
            Utils.unbindFromService(mServiceToken);
        }
        mServiceToken = Utils.bindToService(this, this);

        makeRecommendations();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unbindFromService(mServiceToken);
        AdManager.getInstance().onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdManager.getInstance().onStart(this, -1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.getInstance().onStop();
    }

    //- Service Connection
    private Utils.ServiceToken mServiceToken;

    /**
     * Nothing is done with the binder; holding the binding is all this activity needs.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /* Others
    -------------------------------------------------- */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MytunerLocationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults, false);
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, TVSearchActivity.class));
        return true;
    }

    /* Recommendations
    -------------------------------------------------- */
    private void makeRecommendations() {
        // Recommendations are skipped when the app is not running on Android TV.
        if (!MyApplication.getInstance().isAndroidTV()) return;
        RecommendationFactory.makeRecommendations(this);
    }
}

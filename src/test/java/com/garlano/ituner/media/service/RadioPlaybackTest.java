/*
 * Exercises MediaService with radios seeded in the database and looked up by id. It covers opening
 * a station, its notification and home-screen widget, and its song look-up. It also covers the
 * move past an unreachable stream, the player error once no stream is left, the Chromecast path
 * with no receiver, and the media-button, headset and audio-focus controls. setUp creates a new
 * service through ServiceHost, which lays the database down first. Each test waits on service
 * state with ServiceHost.idleUntil, so the commands the app sends to the service reach it while
 * the looper idles.
 */
package com.garlano.ituner.media.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.widget.MyTunerWidgetProvider;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A seeded radio from open() to sound, its song look-up, its failure path and its controls. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlaybackTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private MediaService mService;

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        mService = ServiceHost.create();
    }

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    /**
     * Loads a seeded radio by id from the application's DAO session; these tests use ids 1 to 4.
     */
    private Radio radio(long id) {
        return Radio.get(MyApplication.getInstance().getDaoSession(), id);
    }

    private Notification notification() {
        // Reads the notification posted under id 2 from the shadow NotificationManager.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    @Test
    public void radioPlaysThroughItsPlaylistAndShowsTheSong() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(mApp);
        // Creates an instance of the app's widget provider with the player layout, so the updates
        // the service pushes can be read back from its view.
        int widget = shadowOf(widgets).createWidget(MyTunerWidgetProvider.class, R.layout.widget_player);

        mService.open(radio(1), "LIST");
        // Runs the posted main-looper work, so the notification and the widget name the station
        // before any stream plays.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bay Classical 101.3", shadowOf(notification()).getContentTitle().toString());
        // The notification's tap intent must resolve to an activity through the package manager.
        assertNotNull(mApp.getPackageManager().resolveActivity(shadowOf(notification().contentIntent).getSavedIntent(), 0));
        assertTrue(TestHost.visibleText(shadowOf(widgets).getViewFor(widget)).contains("Bay Classical 101.3"));
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 60000));

        // The stream's StreamTitle is looked up in the song catalogue: its title and cover show.
        assertTrue(ServiceHost.idleUntil(() -> mService.getCurrentMusic() != null && mService.getCurrentImage() != null, 60000));
        String song = mService.getCurrentMusic().getTitle(mApp).toString();
        // The metadata string ends with " - " and the song title, and the same title must replace
        // the station name in the notification and the widget.
        assertTrue(mService.getCurrentMetadataString().endsWith(" - " + song));
        assertEquals(song, shadowOf(notification()).getContentTitle().toString());
        assertTrue(TestHost.visibleText(shadowOf(widgets).getViewFor(widget)).contains(song));
    }

    @Test
    public void unreachableStreamMovesOnAndNoStreamLeftEndsInThePlayerError() throws Exception {
        // LA Opera Live: its first stream can't be reached, its second plays.
        mService.open(radio(3), "LIST");
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 60000));

        List<String> errors = new ArrayList<>();
        // The receiver is registered only after radio 3 plays, so it collects only the error
        // messages broadcast from this point on.
        EventsHelper.registerReceiver(mApp, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE.MESSAGE"));
            }
        }, "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE");
        // With the server stopped, none of radio 1's streams can be reached, so each one fails in
        // turn.
        StandinServer.stop();
        mService.open(radio(1), "LIST");
        // Up to 120 s of idling is allowed because every stream must fail before the error is
        // broadcast.
        assertTrue(ServiceHost.idleUntil(() -> !errors.isEmpty(), 120000));
        assertEquals(mApp.getString(R.string.TRANS_PLAYER_ERROR), errors.get(0));
        // After the error the service is left stopped.
        assertTrue(mService.isStoped());
    }

    @Test
    public void withNoCastReceiverPlaybackStaysLocal() throws Exception {
        ChromecastManager cast = ChromecastManager.getInstance();
        cast.onResume();
        // Two seconds of idling after onResume give route discovery time to run; no route found
        // may match the cast selector.
        TestHost.idle(2000);
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(mApp).getRoutes()) {
            assertFalse(route.matchesSelector(cast.getMediaRouteSelector()));
        }
        // With no matching route, no Google API client exists, so playback stays on the device.
        assertNull(cast.getGoogleApiClient());

        // Only the local FFmpeg player hands on the stream's titles (Golden Gate Jazz: an m3u playlist).
        mService.open(radio(2), "LIST");
        // The wait also requires a current song, which the comment above ties to the local player.
        assertTrue(ServiceHost.idleUntil(() -> mService.isPlaying() && mService.getCurrentMusic() != null, 60000));
        // Balances the onResume call above.
        cast.onPause();
    }

    @Test
    public void mediaButtonAndHeadsetToggleAndStop() throws Exception {
        mService.open(radio(4), "LIST");
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 60000));

        // A single ACTION_DOWN headset-hook event, sent twice: the first broadcast stops the
        // playing radio and the second restarts it.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        mApp.sendBroadcast(button);
        TestHost.idle(500);
        assertTrue(mService.isStoped());
        mApp.sendBroadcast(button);
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 60000));
        // The restart reopens the same radio, id 4.
        assertEquals(4, mService.getCurrentPlayable().getObjectId());

        // A Bluetooth headset disconnect broadcast must also stop playback.
        mApp.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        TestHost.idle(500);
        assertTrue(mService.isStoped());
    }

    @Test
    public void audioFocusLossStopsAndOnlyATransientOneResumes() throws Exception {
        mService.open(radio(4), "LIST");
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 60000));
        // Takes the service's focus listener from the last focus request recorded by the shadow
        // AudioManager, so the test can call it as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss stops playback, and the gain that follows must restart it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(ServiceHost.idleUntil(mService::isStoped, 5000));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 60000));

        // After a permanent loss nothing waits to resume: unbound, the service goes idle and stops.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(ServiceHost.idleUntil(mService::isStoped, 5000));
        // After unbinding, 31 s of main-looper time is advanced so that any delayed self-stop
        // posted by the service runs.
        mService.onUnbind(new Intent());
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }
}

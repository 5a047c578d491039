/*
 * Tests the media browser service as a connected client sees it: which root is served, what lists
 * it holds, and what plays from them. startApp runs the splash with the server up, adds radio 2 as
 * a favorite and radio 4 as a recent, creates the MediaService, and registers the browser
 * service's binder with Robolectric. A real MediaBrowserCompat can then bind to it. Lists load
 * through subscribe into a map of children keyed by parent id. Playback goes straight to the
 * service's session callback, read by reflection, and checks poll MediaService.sService until the
 * expected title plays.
 */
package com.garlano.ituner.auto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.ServiceHost;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Android Auto's side: a media browser client connects to AutoMediaBrowserService, browses its
 * lists and plays from them.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoMediaBrowserServiceTest {

    /**
     * Loaded children by parent id; JUnit builds a new instance for each test, so the map starts
     * empty in each test.
     */
    private final Map<String, List<MediaBrowserCompat.MediaItem>> mChildren = new HashMap<>();
    private StandinServer mServer;

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    /**
     * The favorite and the recent are written to the database before the browser service is built,
     * and browsing later lists them under Favorites and Recents.
     */
    private AutoMediaBrowserService startApp() throws Exception {
        mServer = TestHost.startServer();
        TestHost.runSplash(new Intent());
        DaoSession session = MyApplication.getInstance().getDaoSession();
        UserSelectedEntity.createFavorite(MyApplication.getInstance(), session, Radio.get(session, 2L));
        UserSelectedEntity.createRecent(MyApplication.getInstance(), session, Radio.get(session, 4L));
        ServiceHost.create();
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        // The service is created by hand, and setComponentNameAndServiceForBindService makes
        // binding to that component return this instance's binder.
        AutoMediaBrowserService service = Robolectric.buildService(AutoMediaBrowserService.class, bind).create().get();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AutoMediaBrowserService.class), service.onBind(bind));
        return service;
    }

    private MediaBrowserCompat connect() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous callback set a flag, since it can only capture
        // effectively final locals.
        final boolean[] connected = new boolean[1];
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, AutoMediaBrowserService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        connected[0] = true;
                    }
                }, null);
        browser.connect();
        // connect is asynchronous, with callbacks on the main looper, so the main looper is idled
        // for up to 5 seconds until onConnected has run.
        assertTrue(ServiceHost.idleUntil(() -> connected[0], 5000));
        return browser;
    }

    /**
     * Each call subscribes with a new callback, but a parent id already in the map is returned at
     * once, with the list loaded earlier.
     */
    private List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) throws Exception {
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                mChildren.put(id, children);
            }
        });
        assertTrue(ServiceHost.idleUntil(() -> mChildren.containsKey(parentId), 20000));
        return mChildren.get(parentId);
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            // String.valueOf turns a null title into "null" instead of throwing.
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    private static boolean playing(String title) {
        // A null current playable counts as not playing, and so does a stopped service.
        Playable current = MediaService.sService.getCurrentPlayable();
        return MediaService.sService.isPlaying() && current != null && title.equals(current.getTitle(null).toString());
    }

    @Test
    public void clientBrowsesTheRootItemsAndTheirChildren() throws Exception {
        startApp();
        MediaBrowserCompat browser = connect();
        assertEquals("__ROOT__", browser.getRoot());

        List<MediaBrowserCompat.MediaItem> root = children(browser, "__ROOT__");
        assertEquals("[Favorites, Recents, Top, Near me, Podcasts]", titles(root).toString());
        assertEquals("[Golden Gate Jazz]", titles(children(browser, "__FAVORITES__")).toString());
        assertEquals("[Empire Classical]", titles(children(browser, "__RECENTS__")).toString());
        assertTrue(titles(children(browser, "__TOPS__")).contains("Bay Classical 101.3"));
        assertEquals("[Bay Classical 101.3, Golden Gate Jazz, LA Opera Live]", titles(children(browser, "__NEAR_ME__")).toString());
        List<MediaBrowserCompat.MediaItem> podcasts = children(browser, "__PODCASTS__");
        assertEquals("[Bay Area Classical Notes, Jazz After Hours, Opera Backstage]", titles(podcasts).toString());
        // A podcast's media id serves as the parent id of its episode list; index 1 is the second
        // podcast, "Jazz After Hours".
        List<MediaBrowserCompat.MediaItem> episodes = children(browser, podcasts.get(1).getMediaId());
        assertEquals("[The trio format, Standards revisited]", titles(episodes).toString());
        assertTrue(episodes.get(0).isPlayable());

        // A request whose load a newer request cancels is still answered.
        final List<String> answered = new ArrayList<>();
        MediaBrowserCompat.SubscriptionCallback record = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                answered.add(id);
            }

            @Override
            public void onError(String id) {
                answered.add(id);
            }
        };
        // Two subscriptions are made back to back with one recorder, and both must come back,
        // either as a loaded list or as an error; the failure message lists which ids did.
        browser.subscribe("__TOPS__", record);
        browser.subscribe("__NEAR_ME__", record);
        assertTrue(answered.toString(), ServiceHost.idleUntil(() -> answered.size() == 2, 20000));
    }

    /**
     * The session's callback, as the media session calls it for a client's transport controls
     * (Robolectric doesn't carry those across the session binder).
     */
    private static MediaSessionCompat.Callback sessionCallback(AutoMediaBrowserService service) throws Exception {
        // The private field is looked up by name, so renaming it makes this throw
        // NoSuchFieldException.
        Field field = AutoMediaBrowserService.class.getDeclaredField("mMediaSessionCallback");
        field.setAccessible(true);
        return (MediaSessionCompat.Callback) field.get(service);
    }

    @Test
    public void clientPlaysByIdAndBySearch() throws Exception {
        AutoMediaBrowserService service = startApp();
        MediaBrowserCompat browser = connect();
        // Index 2 is the third item of the Top list.
        MediaBrowserCompat.MediaItem tops = children(browser, "__TOPS__").get(2);
        MediaSessionCompat.Callback session = sessionCallback(service);

        // The item's extras go along with its media id, as a client's playFromMediaId would send
        // them.
        session.onPlayFromMediaId(tops.getMediaId(), tops.getDescription().getExtras());
        assertTrue(ServiceHost.idleUntil(() -> playing("LA Opera Live"), 40000));
        session.onSkipToPrevious();
        assertTrue(ServiceHost.idleUntil(() -> playing("Golden Gate Jazz"), 40000));

        // A voice search plays the first match, the default country's radios first.
        session.onPlayFromSearch("classical", new Bundle());
        assertTrue(ServiceHost.idleUntil(() -> playing("Bay Classical 101.3"), 40000));
        session.onPlayFromSearch("manchester", new Bundle());
        assertTrue(ServiceHost.idleUntil(() -> playing("Manchester Jazz FM"), 40000));
        session.onStop();
        assertTrue(ServiceHost.idleUntil(() -> MediaService.sService.isStoped(), 10000));
    }

    @Test
    public void podcastEpisodePlaysWithoutHoldingUpTheCaller() throws Exception {
        AutoMediaBrowserService service = startApp();
        MediaBrowserCompat browser = connect();
        List<MediaBrowserCompat.MediaItem> podcasts = children(browser, "__PODCASTS__");
        MediaBrowserCompat.MediaItem episode = children(browser, podcasts.get(1).getMediaId()).get(0);
        // Every data source then reports a duration of 3000 ms and a preparation delay of 0, so
        // the episode prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // The server is slow to answer the queue's episode list.
        long start = System.currentTimeMillis();
        // While the test holds mServer's monitor, the server cannot answer, so the call has to
        // return without waiting for its reply.
        synchronized (mServer) {
            sessionCallback(service).onPlayFromMediaId(episode.getMediaId(), episode.getDescription().getExtras());
        }
        // The call must take under 5 seconds, measured from before the monitor was taken.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // Once the monitor is released, the server answers and the episode can start.
        assertTrue(ServiceHost.idleUntil(() -> playing("The trio format"), 40000));
    }

    @Test
    public void unknownCallerIsRefused() throws Exception {
        AutoMediaBrowserService service = startApp();
        // Both calls use the same uid, 99999, so only the package name differs between the refused
        // and the accepted caller.
        assertNull(service.onGetRoot("com.example.unknown", 99999, null));
        assertNotNull(service.onGetRoot("com.google.android.projection.gearhead", 99999, null));
    }
}

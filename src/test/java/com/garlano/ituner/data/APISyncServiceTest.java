/*
 * Tests that APISyncService pulls catalogue changes and uploads play statistics. setUp starts the
 * server, initializes the database, and registers a device whose token is saved for later
 * requests. sync runs the service through one start command and waits until it stops itself. The
 * catalogue test steers what is requested through database settings: the server timestamp, the
 * time of the last request and the locale. The statistics test records song and playback events,
 * syncs, and checks both the events the server received and that the uploaded rows are gone
 * locally.
 */
package com.garlano.ituner.data;

import android.content.Context;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.mytuner.dataprovider.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.AppSongEvent;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.Setting;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.garlano.standin.StandinServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background sync as the main screens start it: catalogue update, statistics upload.
 */
@RunWith(RobolectricTestRunner.class)
public class APISyncServiceTest {

    private Context mContext;
    private DaoSession mSession;
    private StandinServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.startServer();
        mContext = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeDatabase(mContext);
        mSession = MyApplication.getInstance().getDaoSession();
        // get blocks for the registration result for up to 30 seconds; a timeout throws and fails
        // setUp.
        Preferences.setDeviceToken(API.registerDevice(AppSettingsManager.getInstance().getAppCodename(), "1.0")
                .get(30, TimeUnit.SECONDS).mDeviceToken);
    }

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    @Test
    public void theCatalogueUpdatesSinceTheLastServerTimestamp() throws Exception {
        // The seeded catalogue is that of 1489000000; radio 16 came after it.
        Setting.setSetting(mSession, Setting.SETTING_SERVER_TIMESTAMP, "1489000000");
        // The local rename shows whether radio 1 was sent again, since any download of it would
        // overwrite the name.
        mSession.getDatabase().execSQL("UPDATE radio SET name='Renamed here' WHERE id=1");
        sync();

        // The lists are compared through toString, so the order of the ids matters.
        assertEquals("[9, 10, 16]", ids(Radio.getAllForCountry(mSession, 3)));
        assertEquals("[10, 16]", ids(Radio.getAllForCity(mSession, 8)));
        assertEquals(mServer.getBaseUrl() + "/stream/16", Radio.get(mSession, 16).getUrls().get(0).getNextUnresolved().getNextURL());
        assertEquals("Renamed here", Radio.get(mSession, 1).getName()); // unchanged since: not sent again
        // After the sync, the stored timestamp has moved to the server's 1490000000.
        assertEquals(1490000000L, (long) Setting.getLongSetting(mSession, Setting.SETTING_SERVER_TIMESTAMP, 0L));

        // At once again: under two minutes since the last request, nothing is asked.
        Setting.setSetting(mSession, Setting.SETTING_SERVER_TIMESTAMP, "0");
        // The name staying renamed shows that no catalogue was downloaded.
        sync();
        assertEquals("Renamed here", Radio.get(mSession, 1).getName());
        // Within the server's update interval, nothing is asked either.
        Setting.setSetting(mSession, Setting.SETTING_NETWORK_REQUESTS_LAST_REQUESTED, "1000");
        sync();
        assertEquals("Renamed here", Radio.get(mSession, 1).getName());
        // Another language asks at once, here for everything since 0.
        Setting.setSetting(mSession, Setting.SETTING_CURRENT_LOCALE, "pt_PT");
        sync();
        // Everything since 0 includes radio 1, so its server name replaces the local rename.
        assertEquals("Bay Classical 101.3", Radio.get(mSession, 1).getName());
    }

    @Test
    public void playStatisticsAndBadgesUpload() throws Exception {
        Date start = new Date(System.currentTimeMillis() - 60000);
        AppSongEvent.report(mSession, 1, 0, "Aurora Quartet - Golden Hour Sonata", false, start);
        AppSongEvent.report(mSession, 2, 0, "Mason Reed Trio - Blue Fog Walk", false, start);
        AppSongEvent.report(mSession, 4, 0, "Aurora Quartet - Golden Hour Sonata", false, start);
        // Records a successful playback on radio 1's first URL, which uploads as one "playback"
        // event.
        Radio.get(mSession, 1).getUrls().get(0).reportSuccess(mSession);
        PreferencesHelpers.setBooleanSetting(mContext, R.string.badge_favs, true);
        sync();

        // Each of the three reports becomes one "song" event on the server.
        assertEquals(3, mServer.getEvents("song").size());
        JsonObject playback = mServer.getEvents("playback").get(0);
        assertEquals(1, playback.get("radio_id").getAsLong());
        assertTrue(playback.get("success").getAsBoolean());
        assertTrue(AppSongEvent.getAll(mSession).isEmpty());
        // After the upload, the playback events table is empty.
        assertEquals(0, mSession.getGDAOAppPlaybackEventDao().count());

        // A song heard while the next upload waits for the server is kept for the one after.
        AppSongEvent.report(mSession, 1, 0, "Aurora Quartet - Golden Hour Sonata", false, start);
        // The upload runs on its own thread, because it blocks while the test holds the server's
        // monitor.
        Thread upload = new Thread(() -> API.sendStatistics(mSession, AppSettingsManager.getInstance().getAppCodename(),
                "1.0", Preferences.getDeviceToken(), null));
        // Holding mServer's monitor keeps the server's thread blocked. The second song is reported
        // only once serverWaits shows the request has arrived and is waiting.
        synchronized (mServer) {
            upload.start();
            assertTrue(TestHost.idleUntil(APISyncServiceTest::serverWaits, 20000));
            AppSongEvent.report(mSession, 2, 0, "Mason Reed Trio - Blue Fog Walk", false, start);
        }
        // join waits up to 60 seconds. The server then has 3 + 1 = 4 song events, and the song
        // reported during the wait stays as the one local row.
        upload.join(60000);
        assertEquals(4, mServer.getEvents("song").size());
        assertEquals(1, AppSongEvent.getAll(mSession).size());

        // The reached badge comes back with the favorites.
        PreferencesHelpers.setBooleanSetting(mContext, R.string.badge_favs, false);
        // Importing favorites sets the badge back to true, the value the test cleared just before.
        API.syncAndImportFavorites(mSession, AppSettingsManager.getInstance().getAppCodename());
        assertTrue(PreferencesHelpers.getBooleanSetting(mContext, R.string.badge_favs, false));
    }

    /** Starts the service as MyApplication.startUpdateService does and waits until it stops itself. */
    private void sync() throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1.
        final APISyncService service = Robolectric.buildService(APISyncService.class).create().startCommand(0, 1).get();
        assertTrue(TestHost.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 60000));
    }

    /** Whether the server holds a request that waits for it. */
    private static boolean serverWaits() {
        // Checks every live thread, and any thread named "standin" that is BLOCKED counts.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("standin".equals(thread.getName()) && thread.getState() == Thread.State.BLOCKED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ids are kept in the list's order, for comparison as a string.
     */
    private static String ids(List<Radio> radios) {
        List<Long> ids = new ArrayList<>();
        for (Radio radio : radios) {
            ids.add(radio.getId());
        }
        return ids.toString();
    }
}

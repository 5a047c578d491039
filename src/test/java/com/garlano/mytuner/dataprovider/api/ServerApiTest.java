/*
 * Exercises API, AppleSongsAPI, GetSongInfoTask, MyTunerLoginAdapter and UserSelectedEntity's sync
 * against the server TestHost.startServer brings up. setUp starts that server, sets up the
 * database and reads the DaoSession and app codename that the tests share, and tearDown stops the
 * server. Futures are awaited with get and a 30-second limit, while callbacks and AsyncTasks are
 * awaited with TestHost.idleUntil. login and importedFavorites turn async outcomes into strings,
 * so each step can be checked with one assertEquals.
 */
package com.garlano.mytuner.dataprovider.api;

import android.content.Context;
import android.os.AsyncTask;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.user.login.LoginCallback;
import com.garlano.ituner.user.login.MyTunerLoginAdapter;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.BundledMusic;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's calls to the stand-in server, made as its screens and tasks make them; every answer is
 * computed from the server's data and from what the app sent before.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private Context mContext;
    private DaoSession mSession;
    /**
     * The app codename, passed to most of the API calls below.
     */
    private String mCodename;

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        mContext = RuntimeEnvironment.getApplication();
        // The database is initialized before the session is read, as MyApplication's DaoSession
        // depends on it.
        DatabaseManager.initializeDatabase(mContext);
        mSession = MyApplication.getInstance().getDaoSession();
        mCodename = AppSettingsManager.getInstance().getAppCodename();
    }

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    @Test
    public void aDeviceRegistersAndAUserSignsUpAndLogsInByEmail() throws Exception {
        APIResponse.RegisterDevice device = API.registerDevice(mCodename, "1.0").get(30, TimeUnit.SECONDS);
        assertTrue(device.mDeviceToken.startsWith("device-"));
        // The token is stored in Preferences before the location check and the logins that follow.
        Preferences.setDeviceToken(device.mDeviceToken);
        // Without a device location, the one the server finds for the address is used (its callback
        // may run just after get() returns).
        assertTrue(TestHost.idleUntil(() -> MytunerLocationManager.getLatitude() != null, 5000));
        // The latitude must be within 0.001 of 37.77.
        assertEquals(37.77, MytunerLocationManager.getLatitude(), 0.001);

        // With register true, the call signs up a new user, and its token starts with "user-".
        assertEquals("ok", login("ana@example.org", "secret1", true));
        String token = LoginUtils.getUserToken();
        assertTrue(token.startsWith("user-"));
        // Signing up again with only the case of the address changed is refused with code 1, so
        // the address is matched regardless of case.
        assertEquals("error 1", login("Ana@example.org", "other", true));
        // A wrong password gives code 2 and leaves no user logged in.
        assertEquals("error 2", login("ana@example.org", "wrong", false));
        assertFalse(LoginUtils.isLogged());
        assertEquals("ok", login("ana@example.org", "secret1", false));
        // Logging in again returns the same token that sign-up gave.
        assertEquals(token, LoginUtils.getUserToken());
    }

    @Test
    public void favoritesSyncBothWays() throws Exception {
        Preferences.setDeviceToken(API.registerDevice(mCodename, "1.0").get(30, TimeUnit.SECONDS).mDeviceToken);
        // The first US podcast; it is id 201 in the lists below.
        Podcast podcast = API.getPodcasts("us").get(0);
        // Each toggle returns true when the item becomes a favorite.
        assertTrue(UserSelectedEntity.toggleAsFavoriteAndSync(mContext, mSession, mCodename, Radio.get(mSession, 3)));
        assertTrue(UserSelectedEntity.toggleAsFavoriteAndSync(mContext, mSession, mCodename, podcast));
        BundledMusic piece = new BundledMusic();
        piece.mId = 7;
        // Added on the server only, with time 1000, so it reaches the local list only through the
        // import.
        API.addFavorite(mSession, mCodename, piece, 1000L); // added long ago, on another device
        // What the server holds comes back into an emptied list, each with its time.
        assertEquals("[0:3, 1:201, 3:7]", importedFavorites(3));
        assertEquals(1000L, UserSelectedEntity.getAll(mSession, UserSelectedEntity.SUBTYPE_FAVORITE,
                new int[]{UserSelectedEntity.TYPE_BUNDLED_MUSIC}).get(0).getTimestamp());

        // Toggling radio 3 again returns false and removes it from the server's list too.
        assertFalse(UserSelectedEntity.toggleAsFavoriteAndSync(mContext, mSession, mCodename, Radio.get(mSession, 3)));
        assertEquals("[1:201, 3:7]", importedFavorites(2));

        // A change made while the server is away waits and goes with the next sync.
        StandinServer.stop();
        UserSelectedEntity.toggleAsFavoriteAndSync(mContext, mSession, mCodename, Radio.get(mSession, 5));
        // With the server down, the change waits as one row in the GDAOOperation table.
        assertTrue(TestHost.idleUntil(() -> mSession.getGDAOOperationDao().count() == 1, 10000));
        TestHost.startServer();
        API.syncAndImportFavorites(mSession, mCodename);
        // The sync sends the waiting row and empties the table.
        assertEquals(0, mSession.getGDAOOperationDao().count());
        // Only radio 5 comes back; the favorites from before the server restarted are not among
        // them.
        assertEquals("[0:5]", importedFavorites(1));
    }

    @Test
    public void podcastsAndEpisodesComeFromTheServer() throws Exception {
        List<String> names = new ArrayList<>();
        for (Podcast podcast : API.getPodcasts("gb")) {
            names.add(podcast.getTitle(mContext).toString());
        }
        assertEquals("[Thames Classical Weekly, Manchester Jazz Sessions]", names.toString());

        // Podcast 203 is read from the local database, not from the server.
        Podcast opera = Podcast.get(mSession, 203);
        assertEquals("Opera Backstage", opera.getTitle(mContext));
        List<PodcastEpisode> episodes = API.getPodcastEpisodes(opera);
        assertEquals(2, episodes.size());
        assertEquals(2031, (long) episodes.get(0).getId());
        // Each episode keeps the id of its podcast, 203, as its object id.
        assertEquals(203, episodes.get(0).getObjectId());
        // Radio 1's first podcast is 201.
        assertEquals(201, (long) API.getRadioPodcasts(1, mCodename).get(0).getId());
    }

    @Test
    public void searchAndChartsAreComputedFromTheServersData() {
        // Radios found online are those of the local database.
        List<NavigationEntityItem> found = API.search(mSession, "LA Opera", mCodename, "us", "en_US");
        // A match is returned as a Radio object from the local database.
        assertTrue(found.get(0) instanceof Radio);
        assertEquals("LA Opera Live", found.get(0).getTitle(mContext));

        assertEquals("nz", API.getCharts("nz", "local-artists-top").get(0).getCountryCode());
        List<Music> genreChart = AppleSongsAPI.getCharts("us", 14L, 5L);
        assertEquals("[Desert Lights]", titles(genreChart));
        // The song images carry the 400x400b size in their URL.
        assertTrue(genreChart.get(0).getImage().contains("400x400b"));
    }

    @Test
    public void songLookUpsFindTheSongOfTheMetadata() throws Exception {
        final List<Music> found = new ArrayList<>();
        GetSongInfoTask.MetadataRetrieverPreparedListener listener = new GetSongInfoTask.MetadataRetrieverPreparedListener() {
            @Override
            public void onMetadataRetrieverPrepared(Music music) {
                // Each callback adds one song, so the list size counts the finished look-ups.
                found.add(music);
            }
        };
        // As the player looks up a stream title; accents need not match.
        new GetSongInfoTask("pt", listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Ines Moura - Saudade em Sol");
        assertTrue(TestHost.idleUntil(() -> found.size() == 1, 10000));
        assertEquals(1007, (long) found.get(0).getId());
        assertTrue(found.get(0).getImage().contains("400x400b"));
        // By track id, as an imported favorite song is looked up.
        new GetSongInfoTask(true, "us", listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1003");
        assertTrue(TestHost.idleUntil(() -> found.size() == 2, 10000));
        assertEquals("Blue Fog Walk", found.get(1).getName());
        // A direct call that finds nothing gives null instead of a song.
        assertEquals(null, AppleSongsAPI.getSongInfo("no such song here", "us"));
    }

    private String login(String email, String password, boolean register) throws Exception {
        // The callbacks write the outcome into this array; a cancel, or no callback before the
        // 10000 limit, leaves null and is returned as null.
        final String[] result = new String[1];
        new MyTunerLoginAdapter(new LoginCallback() {
            @Override
            public void onLoginSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onLoginError(int errorCode, String errorMessage) {
                result[0] = "error " + errorCode;
            }

            @Override
            public void onLoginCancel() {
            }
        }).login(mContext, email, password, register);
        TestHost.idleUntil(() -> result[0] != null, 10000);
        return result[0];
    }

    /** Empties the local favorites and syncs until the server's count of them is back. */
    private String importedFavorites(final int count) throws Exception {
        // Each poll empties the list, syncs and idles 500 before counting, so a poll whose import
        // is still arriving is redone from an empty list.
        assertTrue(TestHost.idleUntil(() -> {
            UserSelectedEntity.deleteAllFavorites(mContext, mSession);
            API.syncAndImportFavorites(mSession, mCodename);
            TestHost.idle(500);
            return UserSelectedEntity.getFavoriteCount(mSession) == count;
        }, 10000));
        List<String> entries = new ArrayList<>();
        for (UserSelectedEntity entity : UserSelectedEntity.getAll(mSession, UserSelectedEntity.SUBTYPE_FAVORITE,
                new int[]{UserSelectedEntity.TYPE_RADIO, UserSelectedEntity.TYPE_PODCAST, UserSelectedEntity.TYPE_BUNDLED_MUSIC})) {
            entries.add(entity.getType() + ":" + entity.getId());
        }
        // Sorted, so the string does not depend on the order getAll returns.
        java.util.Collections.sort(entries);
        return entries.toString();
    }

    private static String titles(List<Music> songs) {
        List<String> titles = new ArrayList<>();
        for (Music song : songs) {
            titles.add(song.getName());
        }
        return titles.toString();
    }
}

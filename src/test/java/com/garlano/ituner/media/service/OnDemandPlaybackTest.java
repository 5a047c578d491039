/*
 * Drives MediaService through two on-demand playables under Robolectric: a podcast episode fetched
 * through API, and a bundled offline song played under the free tier. Each test first tells
 * ShadowMediaPlayer the duration its sources report. It then opens the playable on the service and
 * waits with ServiceHost.idleUntil, which hands queued service commands to the service while the
 * looper idles. setUp starts the server through TestHost and builds a new service, and tearDown
 * stops StandinServer, so each test begins with its own service.
 */
package com.garlano.ituner.media.service;

import android.app.Application;
import android.os.Environment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.navigation.entities.BundledMusicEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.objects.BundledMusic;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Playables the platform player plays (a podcast episode, an offline song). The platform player is
 * a Robolectric shadow here: it is told each source's real length, as a decoder would find it.
 */
@RunWith(RobolectricTestRunner.class)
public class OnDemandPlaybackTest {

    /**
     * Robolectric's application: the play/stop commands are sent through it, and the song's asset
     * and the package name are read from it.
     */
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

    @Test
    public void podcastEpisodePlaysPausesSeeksAndResumes() throws Exception {
        // The provider answers the same for any source, so every source reports 3000 ms with no
        // preparation delay, which puts the 2000 ms seek below inside the episode.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // the served episode: 3 s
        // Takes the first episode of the first podcast listed for the "us" country code; an empty
        // list fails here, before playback starts.
        PodcastEpisode episode = API.getPodcastEpisodes(API.getPodcasts("us").get(0)).get(0);
        mService.open(episode, "LIST");
        // The 60 s bound only caps the idling; the wait ends as soon as isPlaying holds.
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 60000));

        // The same toggle, sent as from the notification, pauses a playing service here and
        // resumes the paused one further down.
        MediaServiceCommandHelper.issuePlayStopCommand(mApp, "NOTIFICATION");
        assertTrue(ServiceHost.idleUntil(mService::isPaused, 5000));
        // seekTo must return the requested 2000, which lies inside the 3000 ms the shadow reports.
        assertEquals(2000, mService.seekTo(2000));
        TestHost.idle(300);
        // While paused, the position must not move during 300 ms of idling.
        assertEquals(2000, mService.getCurrentPosition());

        MediaServiceCommandHelper.issuePlayStopCommand(mApp, "NOTIFICATION");
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 5000));
        TestHost.idle(300);
        // Had playback restarted from zero, the position after 300 ms would be about 300, so being
        // past 2000 shows it resumed from the seek point.
        assertTrue(mService.getCurrentPosition() > 2000);
        assertEquals(episode, mService.getCurrentPlayable());
    }

    @Test
    public void offlineSongOfTheFreeTierStopsAtItsLimit() throws Exception {
        // The song limit applies to the free tier, so the test requires the settings to report it.
        assertTrue(AppSettingsManager.getInstance().isFree());
        BundledMusic song = null;
        // Keeps the first bundled item whose mFreeVersion is false; if there is none, song stays
        // null and reading its file name below throws a NullPointerException.
        for (BundledMusic item : new BundledMusicEntity().getEntityItems(mApp, null)) {
            if (!item.mFreeVersion && song == null) {
                song = item;
            }
        }
        int length;
        try (InputStream wav = mApp.getAssets().open("music/" + song.mFileName)) {
            // A canonical WAV header is 44 bytes, and 8-bit mono at 4 kHz is 4000 bytes a second,
            // so a 132044-byte asset gives 132000 * 1000 / 4000 = 33000 ms; the 1000L keeps the
            // product in long arithmetic.
            length = (int) ((wav.available() - 44) * 1000L / 4000); // 8-bit mono 4 kHz
        }
        // Copied into a final local so that the provider lambda can capture it.
        final int songLength = length;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(songLength, 0));
        // The song must outlast the cut-off, which the idling below expects between 29 and 32 s.
        assertTrue(songLength > 30000);

        // An expansion file that lacks the song leaves it to the assets.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pkg = mApp.getPackageName();
        // Path of the main expansion file under Android/obb/<package>/, named from the expansion
        // version and the package name.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main."
                + AppSettingsManager.getInstance().getExpansionVersion() + "." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        // Writes a zip with one empty entry, so the expansion file exists but has no entry for the
        // song.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("other.wav"));
        }
        // getFileDescriptor must still return a descriptor for the song although the expansion
        // file lacks it.
        assertNotNull(song.getFileDescriptor(mApp, AppSettingsManager.getInstance().getExpansionVersion()));

        mService.open(song, "LIST");
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 5000));
        // After 29 s of playback the song must still be current, so the limit has not struck
        // early.
        TestHost.idle(29000);
        assertEquals(song, mService.getCurrentPlayable());
        final BundledMusic limited = song;
        // Within 3 more seconds, about 32 s in all, the service must move off the song.
        assertTrue(ServiceHost.idleUntil(() -> mService.getCurrentPlayable() != limited, 3000));
        assertEquals(mApp.getString(R.string.TRANS_OFFLINE_SONGS_LIMIT_REACHED), ShadowToast.getTextOfLatestToast());
        // After the cut-off the service goes on to the playable that the song's getNextPlayable
        // yields from the DAO session, and does not just stop.
        assertEquals(song.getNextPlayable(MyApplication.getInstance().getDaoSession()), mService.getCurrentPlayable());
    }
}

/*
 * Runs the car screen the way the app reaches it with a mySPIN head unit connected: the splash,
 * started with the SDK marked connected, must route to CarActivity, and that intent is kept to
 * open the screen after the media service host is created. Tests then pick tabs, tap stations,
 * episodes and search results, and wait until MediaService plays the expected title. Two tests
 * check what happens on disconnect: a paid app stops playback and returns to the phone screen,
 * while a free app stays. Order matters: a test seeds its favorites after runSplashConnected and
 * before openCar, and tearDown pauses the car screen, clears the connection and stops the server.
 */
package com.garlano.ituner.application.activities;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.ServiceHost;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The car screen as the app shows it when it starts with a mySPIN head unit connected: splash,
 * then CarActivity, with the media service the activity binds.
 */
@RunWith(RobolectricTestRunner.class)
public class CarModeTest {

    /**
     * Set by openCar; null when a test fails before it, which tearDown checks.
     */
    private ActivityController<CarActivity> mCar;
    /**
     * The intent the splash started, reused to build CarActivity.
     */
    private Intent mCarIntent;

    @After
    public void tearDown() {
        if (mCar != null) {
            mCar.pause();
        }
        // The SDK instance is shared, so it is marked disconnected again for the next test.
        MySpinServerSDK.sharedInstance().setConnected(false);
        StandinServer.stop();
    }

    /** The start command's way in; favorites the phone holds are put before the car screen opens. */
    private void runSplashConnected() throws Exception {
        TestHost.startServer();
        // The connection must be set before the splash runs, because the splash chooses the car
        // screen from it.
        MySpinServerSDK.sharedInstance().setConnected(true);
        mCarIntent = TestHost.runSplash(new Intent());
        assertEquals(CarActivity.class.getName(), mCarIntent.getComponent().getClassName());
    }

    private CarActivity openCar() throws Exception {
        // The service host is created before the activity so the activity has a service to bind.
        ServiceHost.create();
        mCar = Robolectric.buildActivity(CarActivity.class, mCarIntent).setup();
        // The condition is never true, so this only runs the loopers for the full 3 seconds.
        ServiceHost.idleUntil(() -> false, 3000);
        return mCar.get();
    }

    private View showTab(int index) throws Exception {
        // Switching tabs also idles for 2 seconds so the new tab's fragment is in the tab content
        // when it is returned.
        FragmentTabHost tabHost = (FragmentTabHost) mCar.get().findViewById(R.id.tabhost);
        tabHost.setCurrentTab(index);
        ServiceHost.idleUntil(() -> false, 2000);
        return tabHost.findViewById(android.R.id.tabcontent);
    }

    /**
     * A match needs the service playing and a current playable whose title equals the expected
     * one; with nothing loaded it is false.
     */
    private static boolean playing(String title) {
        MediaService service = MediaService.sService;
        Playable current = service.getCurrentPlayable();
        return service.isPlaying() && current != null && title.equals(current.getTitle(null).toString());
    }

    private static boolean isPlaying(String title) throws Exception {
        // Playback goes through the service and the platform player, so this waits for up to 40
        // seconds.
        return ServiceHost.idleUntil(() -> playing(title), 40000);
    }

    @Test
    public void stationsGridShowsTheTabsAndATapPlays() throws Exception {
        runSplashConnected();
        CarActivity car = openCar();

        String text = TestHost.visibleText(car.getWindow().getDecorView());
        for (String tab : new String[]{"Stations", "Favorites", "Recents", "Podcasts", "Search"}) {
            assertTrue(tab, text.contains(tab));
        }
        View stations = showTab(0);
        // The grid is matched by the start of its visible text in order, so more stations may
        // follow.
        assertTrue(ServiceHost.idleUntil(() -> TestHost.visibleText(stations)
                .startsWith("Bay Classical 101.3\nGolden Gate Jazz\nLA Opera Live\n"), 20000));

        ((View) findByText(stations, "Golden Gate Jazz").getParent()).performClick();
        // Tapping the row, the parent of the title, makes the service play that station.
        assertTrue(isPlaying("Golden Gate Jazz"));
    }

    @Test
    public void playerBarStopsPlaysAndStepsThroughTheStations() throws Exception {
        runSplashConnected();
        CarActivity car = openCar();
        showTab(0);
        ((View) findByText(car.findViewById(android.R.id.tabcontent), "Golden Gate Jazz").getParent()).performClick();
        assertTrue(isPlaying("Golden Gate Jazz"));

        car.findViewById(R.id.ib_car_stop).performClick();
        // Stop is done once the service reports stopped and the play button is shown in its place.
        assertTrue(ServiceHost.idleUntil(() -> MediaService.sService.isStoped()
                && car.findViewById(R.id.ib_car_play).getVisibility() == View.VISIBLE, 10000));
        car.findViewById(R.id.ib_car_play).performClick();
        assertTrue(isPlaying("Golden Gate Jazz"));

        car.findViewById(R.id.ib_car_next).performClick();
        assertTrue(isPlaying("LA Opera Live"));
        // After stepping next, the next button is expected to become disabled.
        assertTrue(ServiceHost.idleUntil(() -> !car.findViewById(R.id.ib_car_next).isEnabled(), 10000));
        car.findViewById(R.id.ib_car_previous).performClick();
        assertTrue(isPlaying("Golden Gate Jazz"));
        TextView title = (TextView) car.findViewById(R.id.tv_metadata_title);
        // getText returns a CharSequence, so contentEquals is used rather than equals.
        assertTrue(ServiceHost.idleUntil(() -> "Golden Gate Jazz".contentEquals(title.getText()), 10000));
    }

    @Test
    public void favoritesPageAndRecentsShowWhatThePhoneHolds() throws Exception {
        runSplashConnected();
        DaoSession session = MyApplication.getInstance().getDaoSession();
        // Nine radios, ids 1 to 9, are stored as favorites before the car screen opens; they fill
        // the two pages the pager must report.
        for (long id = 1; id <= 9; id++) {
            UserSelectedEntity.createFavorite(MyApplication.getInstance(), session, Radio.get(session, id));
        }
        // A single recent, radio 11, is what the recents tab must show.
        UserSelectedEntity.createRecent(MyApplication.getInstance(), session, Radio.get(session, 11L));
        CarActivity car = openCar();

        View favorites = showTab(1);
        ViewPager pager = (ViewPager) favorites.findViewById(R.id.pager);
        assertTrue(ServiceHost.idleUntil(() -> pager.getAdapter().getCount() == 2, 20000));
        assertNotNull(findByText(pager, "Empire Classical"));
        favorites.findViewById(R.id.ib_car_next_page).performClick();
        assertTrue(ServiceHost.idleUntil(() -> pager.getCurrentItem() == 1, 10000));
        assertNotNull(findByText(pager, "Rádio Clássica Lisboa"));
        // On the last page the next-page button is disabled.
        assertFalse(favorites.findViewById(R.id.ib_car_next_page).isEnabled());

        View recents = showTab(2);
        assertTrue(ServiceHost.idleUntil(() -> findByText(recents, "Berliner Klassik") != null, 20000));
    }

    @Test
    public void podcastsOpenTheirEpisodes() throws Exception {
        runSplashConnected();
        CarActivity car = openCar();
        View podcasts = showTab(3);
        assertTrue(ServiceHost.idleUntil(() -> findByText(podcasts, "Jazz After Hours") != null, 20000));

        ((View) findByText(podcasts, "Jazz After Hours").getParent()).performClick();
        // The episodes list may not exist yet, so it is checked for null before its count of two
        // is read.
        assertTrue(ServiceHost.idleUntil(() -> car.findViewById(R.id.lv_episodes) != null
                && ((ListView) car.findViewById(R.id.lv_episodes)).getCount() == 2, 20000));
        ListView episodes = (ListView) car.findViewById(R.id.lv_episodes);
        assertEquals("The trio format", ((PodcastEpisode) episodes.getItemAtPosition(0)).getTitle(car).toString());
        View detail = (View) episodes.getParent();
        assertEquals("Jazz After Hours", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());

        // The platform player under Robolectric plays what it is told of: a one-minute episode.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The tap goes through the list's item click with the first child view and position 0.
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        assertTrue(isPlaying("The trio format"));

        // Rewind held near the start seeks to 0 once and lets the episode play on, rather than
        // seeking below 0 again every step.
        View rewind = car.findViewById(R.id.ib_car_rewind);
        assertEquals(View.VISIBLE, rewind.getVisibility());
        // The touch-down is not released for 600 ms, so the hold repeats the rewind; the position
        // must be above 0 afterwards.
        rewind.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ServiceHost.idleUntil(() -> false, 600);
        assertTrue(MediaService.sService.getCurrentPosition() > 0);
        // The matching touch-up ends the held rewind.
        rewind.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void searchByNameListsTheRadiosOnly() throws Exception {
        runSplashConnected();
        CarActivity car = openCar();
        View search = showTab(4);
        EditText field = (EditText) search.findViewById(R.id.et_search);
        field.setText("Jazz");
        // The search runs from the keyboard's search action, which disables the field until
        // results arrive.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = (ListView) search.findViewById(R.id.lv_search_results);
        // The online search also finds the podcasts "Jazz After Hours" and "Jazz aus München".
        assertTrue(ServiceHost.idleUntil(() -> field.isEnabled() && results.getCount() > 0, 20000));
        // Only three radios are listed, though the online search also finds podcasts.
        assertEquals(3, results.getCount());
        // A short idle lets the list lay out its rows before their text is read.
        ServiceHost.idleUntil(() -> false, 500);
        String text = TestHost.visibleText(results);
        assertEquals("Golden Gate Jazz\nManchester Jazz FM\nMünchner Jazzwelle\n", text);

        // Position 1 is the second row, the one named in the check that follows.
        results.performItemClick(results.getChildAt(1), 1, 1);
        assertTrue(isPlaying("Manchester Jazz FM"));
    }

    @Test
    public void disconnectingInAPaidAppStopsAndReturnsToThePhoneScreen() throws Exception {
        runSplashConnected();
        // The purchase flag is set before the car screen opens, so the screen acts as in a paid
        // app.
        Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, true);
        CarActivity car = openCar();
        assertFalse(MediaService.sService.isStoped());

        MySpinServerSDK.sharedInstance().setConnected(false);
        // After the disconnect the loopers run so the screen can react.
        ServiceHost.idleUntil(() -> false, 500);
        Intent next = shadowOf(car).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DrawerMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(car.isFinishing());
        assertTrue(MediaService.sService.isStoped());
    }

    @Test
    public void disconnectingInAFreeAppStaysOnTheCarScreen() throws Exception {
        runSplashConnected();
        CarActivity car = openCar();

        MySpinServerSDK.sharedInstance().setConnected(false);
        ServiceHost.idleUntil(() -> false, 500);
        // In a free app no activity is started, the car screen stays, and playback goes on.
        assertNull(shadowOf(car).getNextStartedActivity());
        assertFalse(car.isFinishing());
        assertFalse(MediaService.sService.isStoped());
    }

    /**
     * Depth-first search in child order, returning the first TextView whose text matches exactly,
     * or null when none does.
     */
    static View findByText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Drives the phone layout under Robolectric from the splash onward. launch runs the splash and
 * passes the intent it hands on to start, which builds, resumes and idles that screen. Tests then
 * click drawer rows, list rows found by title, and views found by their shown text, and assert on
 * the visible text of containers and the sliding player. Because the helpers return the screen a
 * click starts, tap(tap(main, "By city"), "Austin, Texas") walks two levels. Each test starts its
 * own StandinServer through TestHost in setUp, and tearDown stops it.
 */
package com.garlano.ituner.application.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.ituner.preference.Preferences;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone screens run from the start: the splash hands on to the main screen, whose drawer,
 * lists and sliding player are driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PhoneScreensTest {

    @Before
    public void setUp() throws Exception {
        // The server is started before the permissions are granted and before any test launches a
        // screen.
        TestHost.startServer();
        // A user who has answered the location and storage requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failing ones, so each test's server is stopped before
        // the next setUp starts another.
        StandinServer.stop();
    }

    /** Launches the splash with the intent and starts the screen it hands on to. */
    static Activity launch(Intent intent) throws Exception {
        // The intent the splash hands on goes straight to start, so the test gets the routed
        // screen already resumed and idled.
        return start(TestHost.runSplash(intent));
    }

    /**
     * The class comes from the intent's component, and the intent itself goes to buildActivity so
     * its action and extras reach onCreate. An intent without a component throws here, and
     * asSubclass throws if the named class is not an Activity.
     */
    static Activity start(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Idles for 3000 ms so the work the screen queued while starting has run before a test
        // reads its views.
        TestHost.idle(3000);
        return screen;
    }

    static String text(Activity activity, int id) {
        return TestHost.visibleText(activity.findViewById(id));
    }

    /** Taps the list row with the title; returns the screen it opens, if any. */
    static Activity tap(Activity activity, String title) throws Exception {
        // The list is looked up inside the container, so the list in the current content is the
        // one searched.
        ListView list = (ListView) activity.findViewById(R.id.container).findViewById(R.id.list_view);
        // Rows arrive asynchronously, so this waits up to 10000 ms for any row. Its result is
        // ignored, so a list that stays empty ends in the AssertionError below.
        TestHost.idleUntil(() -> list.getCount() > 0, 10000);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Only NavigationEntityItem rows can match, and they are compared by their full title
            // text. The first match is clicked and the loop ends there.
            if (item instanceof NavigationEntityItem && title.equals(String.valueOf(((NavigationEntityItem) item).getTitle(activity)))) {
                list.performItemClick(null, i, i);
                TestHost.idle(1000);
                // getNextStartedActivity consumes the recorded intent. A row that only changes the
                // content in place yields null.
                Intent next = shadowOf(activity).getNextStartedActivity();
                return next != null ? start(next) : null;
            }
        }
        // The message carries the container's visible text, so a failure shows which rows were
        // present.
        throw new AssertionError("no row " + title + " in " + text(activity, R.id.container));
    }

    /** A splash covered by a dialog while it starts up goes on to the main screen once it is back. */
    @Test
    public void splashPausedWhileStartingGoesOnWhenResumed() throws Exception {
        // Calling setup() and then pause() stands for a dialog covering the splash while it is
        // still starting.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup().pause();
        // A long idle lets the splash's startup work finish while it is paused. The assert checks
        // that it has started nothing in that time.
        TestHost.idle(10000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Only after resume should the splash hand on, and the screen it starts must be
        // DrawerMainActivity.
        splash.resume();
        assertEquals(DrawerMainActivity.class.getName(), TestHost.nextStarted(splash.get()).getComponent().getClassName());
    }

    @Test
    public void drawerOpensEachOption() throws Exception {
        Activity main = launch(new Intent());
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        String[] titles = {"Home", "Stations", "Top songs", "Favorites", "Offline songs", "Settings"};
        String[] shows = {"Favorites\nRecents\nNear me\nTop stations\nPodcasts\n", "By genre", "Aurora Quartet", "Top songs", "Für Elise", "Country"};
        assertEquals(titles.length, drawer.getCount());
        for (int i = titles.length - 1; i >= 0; i--) {
            drawer.performItemClick(null, i, i);
            TestHost.idle(3000);
            assertEquals(titles[i] + "\n", text(main, R.id.toolbar_title));
            assertTrue(titles[i], text(main, R.id.container).contains(shows[i]));
        }
    }

    @Test
    public void radiosMenuLeadsToEachList() throws Exception {
        Activity main = launch(new Intent());
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        TestHost.idle(2000);
        assertTrue(text(tap(main, "Most popular"), R.id.container).contains("Empire Classical"));
        assertTrue(text(tap(main, "Near me"), R.id.container).contains("Golden Gate Jazz"));
        Activity genres = tap(main, "By genre");
        ((ListView) genres.findViewById(R.id.list_view)).performItemClick(null, 0, 0); // the filter row
        // Row 0 of the genre list is the filter row, and clicking it must start no screen.
        assertNull(shadowOf(genres).getNextStartedActivity());
        assertTrue(text(tap(genres, "Opera"), R.id.container).contains("LA Opera Live"));
        assertTrue(text(tap(tap(main, "By city"), "Austin, Texas"), R.id.container).contains("Austin Pop Hits"));
        assertTrue(text(tap(tap(main, "By state"), "New York"), R.id.container).contains("Hudson News Radio"));
        Activity germany = tap(tap(main, "By country"), "Germany");
        assertTrue(text(tap(germany, "Most popular"), R.id.container).contains("Berliner Klassik"));
    }

    /** Clicks (or long-clicks) the nearest clickable view around the text shown under root. */
    static void press(View root, String text, boolean longPress) throws Exception {
        // find gives the first visible TextView whose whole text equals the given text.
        View view = find(root, text);
        assertNotNull(text + " not shown in " + TestHost.visibleText(root), view);
        // Climbs from the text to the nearest view that takes the kind of press wanted: one with a
        // click listener, or one that is long-clickable. The text view itself is checked first.
        while (!(longPress ? view.isLongClickable() : view.hasOnClickListeners())) {
            view = (View) view.getParent();
        }
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
        TestHost.idle(1000);
    }

    static View find(View view, String text) {
        // Both INVISIBLE and GONE fail this check, so the whole subtree of such a view is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is on the full text, so "Scan" does not match a longer label that contains it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Searches children depth-first in child order and returns the first match found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shows the home tab with the title and returns its page. */
    static View homeTab(Activity main, String title) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) {
                // Passing false moves to the page without animation; the idle then lets the page
                // settle before it is read.
                pager.setCurrentItem(i, false);
                TestHost.idle(2000);
                // instantiateItem is used to reach the page's fragment, and the cast requires the
                // adapter's pages to be support fragments.
                return ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            }
        }
        throw new AssertionError("no home tab " + title);
    }

    /** What the server holds as favorites of this device. */
    static String serverFavorites() throws Exception {
        // Posts to the server's sync_favorites endpoint on the loopback address; setDoOutput makes
        // the request a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8642/api/sync_favorites").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The body carries this device's token from Preferences and an empty operations list, so
        // the request sends no change of its own.
        c.getOutputStream().write(("{\"device_token\":\"" + Preferences.getDeviceToken() + "\",\"operations\":[]}").getBytes("UTF-8"));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // response body as one string.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void tappingRadioPlaysItInSlidingPlayer() throws Exception {
        Activity main = launch(new Intent());
        // The MediaService is created by hand because Robolectric does not run a started service
        // by itself. The asserts below read it through MediaService.sService.
        Robolectric.buildService(MediaService.class).create();
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        TestHost.idle(2000);
        Activity top = tap(main, "Most popular");
        // Any screen this tap starts is not needed, so the result is dropped and the player is
        // read from the list screen.
        tap(top, "Empire Classical");
        TestHost.idle(3000);
        assertEquals("Empire Classical", MediaService.sService.getCurrentPlayable().getTitle(top).toString());
        String player = text(top, R.id.fragment_player);
        // The player's text starts with the title and subtitle and then the button labels, one per
        // line. On failure the message prints the whole text.
        assertTrue(player, player.startsWith("Empire Classical\nNew York City - 96.3 FM\nPrevious\nScan\nSuggestions"));
        // The favorites button is looked up on the main screen, not on the list screen.
        assertTrue(player, main.findViewById(R.id.ib_sp_station_favs).getVisibility() == View.VISIBLE);
        assertTrue(((ViewGroup) top.findViewById(R.id.sp_ll_sp_related_items)).getChildCount() > 0);
        // Scan is expected to move on to Bay Classical 101.3, and Previous to return to Empire
        // Classical.
        press(top.findViewById(R.id.fragment_player), "Scan", false);
        assertTrue(text(top, R.id.fragment_player).startsWith("Bay Classical 101.3"));
        press(top.findViewById(R.id.fragment_player), "Previous", false);
        assertTrue(text(top, R.id.fragment_player).startsWith("Empire Classical"));
    }

    /** Long-presses the titled item and picks the menu's only entry, "Add to Favorites". */
    static void addToFavoritesByLongPress(View list, String title) throws Exception {
        press(list, title, true);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // This check fails if the menu shows any entry other than "Add to Favorites".
        assertEquals("Add to Favorites\n", TestHost.visibleText(menu.getListView()));
        menu.getListView().performItemClick(null, 0, 0);
        TestHost.idle(2000);
    }

    @Test
    public void starAndLongPressAddAndRemoveFavorites() throws Exception {
        Activity main = launch(new Intent());
        // The favorite is added from the Top stations tab. It must then appear on the Favorites
        // tab and, once synced, on the server as "radio":2 within 10000 ms.
        addToFavoritesByLongPress(homeTab(main, "Top stations"), "Golden Gate Jazz");
        assertTrue(TestHost.visibleText(homeTab(main, "Favorites")).contains("Golden Gate Jazz"));
        assertTrue(TestHost.idleUntil(() -> serverFavorites().contains("\"radio\":2"), 10000));

        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        TestHost.idle(2000);
        Activity top = tap(main, "Most popular");
        ListView list = (ListView) top.findViewById(R.id.list_view);
        // getChildAt counts laid-out rows, not adapter positions, so with the list at its top,
        // child 1 is the second row. That row's star must already be selected, because its station
        // was just made a favorite.
        View row = list.getChildAt(1);
        assertTrue(row.findViewById(R.id.ib_right_icon).isSelected());
        // Clicking the selected star removes the favorite. Drawer row 0 then returns to Home so
        // the tab can be checked.
        row.findViewById(R.id.ib_right_icon).performClick();
        TestHost.idle(2000);
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
        TestHost.idle(2000);
        assertFalse(TestHost.visibleText(homeTab(main, "Favorites")).contains("Golden Gate Jazz"));
        // The sync must also drop the entry from the server's list, which is polled for up to
        // 10000 ms.
        assertTrue(TestHost.idleUntil(() -> !serverFavorites().contains("\"radio\":2"), 10000));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h1400dp")
    public void longPressOnATabletCellActsOnThePressedItem() throws Exception {
        // The sw600dp qualifiers give the tablet layout. The long press lands on the second entry
        // of a shared cell, and the Favorites tab must then list that entry alone, without its
        // cell neighbour.
        Activity main = launch(new Intent());
        // The first cell holds Bay Classical 101.3 alone, the second Golden Gate Jazz and LA Opera Live.
        addToFavoritesByLongPress(homeTab(main, "Top stations"), "LA Opera Live");
        assertEquals("LA Opera Live\n", TestHost.visibleText(homeTab(main, "Favorites")));
    }

    @Test
    public void podcastsListTheirEpisodes() throws Exception {
        Activity main = launch(new Intent());
        // Pressing the podcast starts the episodes screen from the main screen, and its container
        // must list an episode.
        press(homeTab(main, "Podcasts"), "Jazz After Hours", false);
        Activity episodes = start(shadowOf(main).getNextStartedActivity());
        assertTrue(text(episodes, R.id.container).contains("The trio format"));
    }
}

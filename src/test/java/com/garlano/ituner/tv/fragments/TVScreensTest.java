/*
 * Runs the TV screens under the land-television qualifier, starting from the splash, which hands
 * off to TVActivity. The home browse fragment's rows are gathered by header name, and tiles are
 * clicked through the fragment's item listener. Each screen a click starts is opened from the
 * shadow's started-activity queue. splash() also builds and creates a MediaService, and serve()
 * delivers the commands screens send to it while idling. Each test seeds what it needs through the
 * DAO session after the splash, such as favorites, a recent, a song event or location preferences,
 * then reads rows, grids, player controls or preferences.
 */
package com.garlano.ituner.tv.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.Row;

import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.ServiceHost;
import com.garlano.ituner.tv.activities.TVActivity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.garlano.standin.StandinServer;

import android.support.v17.leanback.app.VerticalGridFragment;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.PlaybackControlsRowPresenter;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.tv.activities.TVNavigationGridActivity;
import com.garlano.ituner.tv.model.TVEntityMoreObject;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.objects.AppSongEvent;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TV screens as a television starts them: splash, home rows, grid, player, search, country. */
@RunWith(RobolectricTestRunner.class)
public class TVScreensTest {

    /**
     * Set by splash(), so favorites() and every Radio look-up must come after a splash() call.
     */
    private DaoSession mSession;
    /**
     * Controller of the service created in splash(); the tests reach the instance itself through
     * MediaService.sService.
     */
    private ServiceController<MediaService> mService;

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        // The "+" adds landscape and television to the current qualifiers, so TV resources are
        // picked before any activity starts.
        RuntimeEnvironment.setQualifiers("+land-television");
    }

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    /** Runs the splash until it opens the TV home; returns the home's intent (database ready). */
    private Intent splash() throws Exception {
        // TestHost.runSplash returns the intent that the splash started next; under the television
        // qualifier it must name TVActivity.
        Intent next = TestHost.runSplash(new Intent());
        assertEquals(TVActivity.class.getName(), next.getComponent().getClassName());
        mSession = MyApplication.getInstance().getDaoSession();
        mService = Robolectric.buildService(MediaService.class).create(); // as the device does for bindToService
        return next;
    }

    /** Idles until the condition holds, handing the commands sent to MediaService to it as the device does. */
    private boolean serve(Callable<Boolean> condition, long millis) throws Exception {
        return ServiceHost.idleUntil(condition, millis);
    }

    private static <T extends Activity> T open(Intent intent) throws Exception {
        // Takes the activity class from the intent's component name, so any screen started by
        // another can be opened with its own extras.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
        // A second of idling lets posted work fill the screen before the test reads it.
        TestHost.idle(1000);
        return activity;
    }

    private static <T extends Activity> T next(Activity from) throws Exception {
        // Takes the oldest recorded activity start and removes it from the queue, so repeated
        // calls step through the starts in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        return open(intent);
    }

    private static TVBrowseFragment browse(Activity home) {
        return (TVBrowseFragment) home.getFragmentManager().findFragmentById(R.id.tv_browse_fragment);
    }

    private static Map<String, ListRow> rows(TVBrowseFragment browse) {
        Map<String, ListRow> rows = new LinkedHashMap<>();
        ObjectAdapter adapter = browse.getAdapter();
        for (int i = 0; i < adapter.size(); i++) {
            ListRow row = (ListRow) adapter.get(i);
            // putIfAbsent keeps the first row for each header name, and LinkedHashMap keeps the
            // adapter's order, which homeShowsEveryRow compares as a string.
            rows.putIfAbsent(row.getHeaderItem().getName(), row);
        }
        return rows;
    }

    private static void click(Row row, Object item, TVBrowseFragment browse) throws Exception {
        // The listener is called directly, with null view holders, so only the item and the row
        // reach it.
        browse.getOnItemViewClickedListener().onItemClicked(null, item, null, row);
        TestHost.idle(500);
    }

    private static Object last(ListRow row) {
        // With 11 favorites, the last tile of the Favorites row is expected to be the "see more"
        // object.
        return row.getAdapter().get(row.getAdapter().size() - 1);
    }

    private void favorites(int count) {
        // Marks radios 1 to count as favorites, in id order; a count above the number of seeded
        // radios would pass a missing radio to createFavorite.
        for (long id = 1; id <= count; id++) {
            UserSelectedEntity.createFavorite(RuntimeEnvironment.getApplication(), mSession, Radio.get(mSession, id));
        }
    }

    @Test
    public void homeShowsEveryRow() throws Exception {
        Intent intent = splash();
        // Eleven favorites are more than the row's ten tiles, so a "see more" tile is added.
        favorites(11);
        UserSelectedEntity.createRecent(RuntimeEnvironment.getApplication(), mSession, Radio.get(mSession, 4));
        // A song event dated a minute ago, with its text as artist and title joined by " - "; the
        // Top songs row must then show only the title part.
        AppSongEvent.report(mSession, 1, 1001, "Aurora Quartet - Morning on the Bay", false, new Date(System.currentTimeMillis() - 60000));
        // Reports the stored events before home opens, so that home's Top songs row can include
        // the reported song.
        API.sendStatistics(mSession, AppSettingsManager.getInstance().getAppCodename(), "1", Preferences.getDeviceToken(), null);

        Map<String, ListRow> rows = rows(browse(open(intent)));
        // Every row must be present, in this order and with no repeated header.
        assertEquals("[Favorites, Recents, Top, Stations, Podcasts, Top songs, Settings]", rows.keySet().toString());
        assertEquals(11, rows.get("Favorites").getAdapter().size()); // 10 and "see more"
        assertTrue(last(rows.get("Favorites")) instanceof TVEntityMoreObject);
        assertEquals(1, rows.get("Recents").getAdapter().size()); // no "see more" under 11
        // The recent, radio 4, is Empire Classical.
        assertEquals("Empire Classical", ((NavigationEntityItem) rows.get("Recents").getAdapter().get(0)).getTitle(null).toString());
        // Top starts with Bay Classical 101.3, which is radio 1 and the station the player tests
        // below click.
        assertEquals("Bay Classical 101.3", ((NavigationEntityItem) rows.get("Top").getAdapter().get(0)).getTitle(null).toString());
        assertTrue(rows.get("Podcasts").getAdapter().get(0) instanceof Podcast);
        assertEquals("Morning on the Bay", ((Music) rows.get("Top songs").getAdapter().get(0)).getName());
    }

    @Test
    public void tileOpensGrid() throws Exception {
        Intent intent = splash();
        favorites(11);
        Activity home = open(intent);
        ListRow favorites = rows(browse(home)).get("Favorites");
        // The "see more" tile opens a grid listing all 11 favorites, not only the ten shown on
        // home.
        click(favorites, last(favorites), browse(home));
        Activity grid = next(home);
        assertTrue(grid instanceof TVNavigationGridActivity);
        VerticalGridFragment fragment = (VerticalGridFragment) grid.getFragmentManager().findFragmentById(R.id.container);
        assertEquals(11, fragment.getAdapter().size());

        ListRow podcasts = rows(browse(home)).get("Podcasts"); // a podcast opens its episodes
        click(podcasts, podcasts.getAdapter().get(0), browse(home));
        // The grid's start was consumed above, so next(home) now opens the episode list that the
        // podcast tile started.
        VerticalGridFragment episodes = (VerticalGridFragment) next(home).getFragmentManager().findFragmentById(R.id.container);
        assertEquals("Spring season preview", ((NavigationEntityItem) episodes.getAdapter().get(0)).getTitle(home).toString());
    }

    @Test
    public void radioPlaysOnPlayerScreen() throws Exception {
        Activity home = open(splash());
        ListRow top = rows(browse(home)).get("Top");
        click(top, top.getAdapter().get(0), browse(home));
        Activity player = next(home);
        // serve delivers the commands the player screen sends to the service while it checks that
        // playback began.
        assertTrue(serve(() -> MediaService.sService.isPlaying(), 20000));
        TestHost.idle(1000);
        String text = TestHost.visibleText(player.getWindow().getDecorView());
        // The station name, the Suggestions header and its first suggestion must appear one per
        // line, in that order.
        assertTrue(text, text.contains("Bay Classical 101.3\nSuggestions\nBay Area Classical Notes"));
        TVPlayerFragment fragment = (TVPlayerFragment) player.getFragmentManager().findFragmentById(R.id.tv_player_fragment);
        PlaybackControlsRow controls = (PlaybackControlsRow) fragment.getAdapter().get(0);
        // Four primary actions; the indexes used in these tests are 0 skip-previous, 1 play/pause,
        // 2 skip-next and 3 favorite.
        assertEquals(4, controls.getPrimaryActionsAdapter().size());
        // While the radio plays, play/pause shows its PAUSE index.
        assertEquals(PlaybackControlsRow.PlayPauseAction.PAUSE,
                ((PlaybackControlsRow.PlayPauseAction) controls.getPrimaryActionsAdapter().get(1)).getIndex());

        // Skip-next opens a related radio; skip-previous comes back to the first one.
        PlaybackControlsRowPresenter presenter = (PlaybackControlsRowPresenter) fragment.getAdapter().getPresenter(controls);
        presenter.getOnActionClickedListener().onActionClicked((Action) controls.getPrimaryActionsAdapter().get(2));
        // Skip-next must switch to another radio and play it.
        assertTrue(serve(() -> !playing().equals("Bay Classical 101.3") && MediaService.sService.isPlaying(), 20000));
        presenter.getOnActionClickedListener().onActionClicked((Action) controls.getPrimaryActionsAdapter().get(0));
        // Skip-previous must return to radio 1 and play it again.
        assertTrue(serve(() -> playing().equals("Bay Classical 101.3") && MediaService.sService.isPlaying(), 20000));
    }

    private static String playing() {
        // String.valueOf turns a null title into "null" instead of throwing inside serve's
        // condition.
        return String.valueOf(MediaService.sService.getCurrentPlayable().getTitle(null));
    }

    @Test
    public void favoriteOnPlayerToggles() throws Exception {
        Activity home = open(splash());
        ListRow top = rows(browse(home)).get("Top");
        click(top, top.getAdapter().get(0), browse(home));
        Activity player = next(home);
        TVPlayerFragment fragment = (TVPlayerFragment) player.getFragmentManager().findFragmentById(R.id.tv_player_fragment);
        Radio radio = Radio.get(mSession, 1);
        ObjectAdapter rowsAdapter = fragment.getAdapter();
        PlaybackControlsRow controls = (PlaybackControlsRow) rowsAdapter.get(0);
        PlaybackControlsRowPresenter presenter = (PlaybackControlsRowPresenter) rowsAdapter.getPresenter(controls);
        // The same action object is kept, since its index is expected to change to SOLID once the
        // radio is favored.
        Action favorite = (Action) controls.getPrimaryActionsAdapter().get(3);
        presenter.getOnActionClickedListener().onActionClicked(favorite);
        TestHost.idle(500);
        assertTrue(UserSelectedEntity.isFavorite(mSession, radio));
        assertEquals(TVPlayerFragment.FavoriteAction.SOLID, ((TVPlayerFragment.FavoriteAction) favorite).getIndex());
        // A second click on that action must remove the favorite.
        presenter.getOnActionClickedListener().onActionClicked(favorite);
        TestHost.idle(500);
        assertFalse(UserSelectedEntity.isFavorite(mSession, radio));
    }

    @Test
    public void searchListsStationsAndPodcasts() throws Exception {
        Activity home = open(splash());
        home.onSearchRequested();
        Activity search = next(home);
        TVSearchFragment fragment = (TVSearchFragment) search.getFragmentManager().findFragmentById(R.id.search_fragment);
        // The second argument submits the query at once instead of waiting for typing to settle.
        fragment.setSearchQuery("classical", true);
        TestHost.idle(500);
        ObjectAdapter results = fragment.getResultsAdapter();
        // "classical" matches both stations and podcasts, giving one row for each, with Stations
        // first.
        assertEquals(2, results.size());
        assertEquals("Stations", ((ListRow) results.get(0)).getHeaderItem().getName());
        assertEquals("Podcasts", ((ListRow) results.get(1)).getHeaderItem().getName());
        fragment.setSearchQuery("xylophone", true);
        TestHost.idle(500);
        // The adapter fetched earlier is the one emptied for a query with no match, so it was
        // cleared in place rather than replaced.
        assertEquals(0, results.size());
    }

    @Test
    public void defaultCountryStepChangesRows() throws Exception {
        Activity home = open(splash());
        ListRow settings = rows(browse(home)).get("Settings");
        // The first Settings tile opens the country choice step.
        click(settings, settings.getAdapter().get(0), browse(home));
        Activity choice = next(home);
        TVCountryChoiceFragment fragment = (TVCountryChoiceFragment) choice.getFragmentManager().findFragmentById(R.id.tv_country_choice_fragment);
        GuidedAction portugal = null;
        for (GuidedAction action : fragment.getActions()) {
            // Finds the action by its displayed title; if no action reads Portugal, portugal stays
            // null.
            if ("Portugal".equals(action.getTitle().toString())) portugal = action;
        }
        fragment.onGuidedActionClicked(portugal);
        TestHost.idle(1000);
        // Choosing a country finishes the step, and home's Top row must then list Portugal's
        // stations.
        assertTrue(choice.isFinishing());
        ListRow top = rows(browse(home)).get("Top");
        assertEquals("Rádio Clássica Lisboa", ((NavigationEntityItem) top.getAdapter().get(0)).getTitle(null).toString());
    }

    @Test
    public void homeTitleShowsPlayingRadioAndItsStarTogglesFavorite() throws Exception {
        Activity home = open(splash());
        ListRow top = rows(browse(home)).get("Top");
        click(top, top.getAdapter().get(0), browse(home));
        assertTrue(serve(() -> MediaService.sService.isPlaying(), 20000));
        TestHost.idle(1000);
        String title = ((TextView) home.findViewById(R.id.tv_title)).getText() + " / "
                + ((TextView) home.findViewById(R.id.tv_subtitle)).getText();
        // Only the subtitle is checked: it must name the playing station.
        assertTrue(title, title.endsWith(" / Bay Classical 101.3"));
        // The star on home favors the playing radio, radio 1, which must then lead the Favorites
        // row.
        home.findViewById(R.id.ib_icon_fav).performClick();
        TestHost.idle(500);
        assertTrue(UserSelectedEntity.isFavorite(mSession, Radio.get(mSession, 1)));
        assertEquals("Bay Classical 101.3", ((NavigationEntityItem) rows(browse(home)).get("Favorites").getAdapter().get(0)).getTitle(null).toString());
    }

    @Test
    public void locationUpdateMakesClosestCountryTheDefault() throws Exception {
        Activity home = open(splash());
        // Coordinates are stored as strings; the event that follows must make the country nearest
        // to them the default.
        PreferencesHelpers.setStringSetting(home, R.string.pref_key_location_latitude, "41.15");
        PreferencesHelpers.setStringSetting(home, R.string.pref_key_location_longitude, "-8.61");
        EventsHelper.sendEvent(home, "com.garlano.mytuner.location.LOCATION_UPDATED");
        TestHost.idle(1000);
        // The default country code becomes pt, and home's Top row lists Portugal's stations, as
        // after the manual choice.
        assertEquals("pt", Preferences.getDefaultCountryCode());
        ListRow top = rows(browse(home)).get("Top");
        assertEquals("Rádio Clássica Lisboa", ((NavigationEntityItem) top.getAdapter().get(0)).getTitle(null).toString());
    }
}

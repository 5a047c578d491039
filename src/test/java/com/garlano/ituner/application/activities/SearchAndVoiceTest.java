/*
 * Checks search three ways: typing into the SearchView of the search screen opened from the main
 * screen's toolbar, querying the app's search-suggest provider through the content resolver, and
 * handing a voice-search or suggestion intent to the splash. The launch, start and text helpers of
 * PhoneScreensTest are reused. StandinServer is started before each test and stopped after it.
 */
package com.garlano.ituner.application.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search from the main screen's toolbar, the system's search provider, and a voice search intent
 * handed to the splash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SearchAndVoiceTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
    }

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    static String search(SearchActivity search, SearchView view, String query) throws Exception {
        // With submit set to false only the query text changes, so the results must come from
        // typing alone; the idle gives them time to show.
        view.setQuery(query, false);
        TestHost.idle(3000);
        return TestHost.visibleText(search.findViewById(R.id.container));
    }

    @Test
    public void searchFindsRadiosAndPodcastsByName() throws Exception {
        Activity main = PhoneScreensTest.launch(new Intent());
        // Clicking the toolbar's search item records the start of the search screen, which start
        // then builds.
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = (SearchActivity) PhoneScreensTest.start(shadowOf(main).getNextStartedActivity());
        SearchView view = (SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.action_search).getActionView();
        String found = search(search, view, "jazz");
        assertTrue(found, found.contains("Golden Gate Jazz") && found.contains("Jazz After Hours"));
        // An empty query must clear the results and leave no visible text.
        assertEquals("", search(search, view, ""));
        found = search(search, view, "Classica Lisboa");
        // The unaccented query must still find the accented name.
        assertTrue(found, found.contains("Rádio Clássica Lisboa"));
    }

    @Test
    public void searchProviderAnswersTheSystemsQuery() throws Exception {
        PhoneScreensTest.launch(new Intent());
        // The query word goes in as the selection argument, with " ?" as the selection. Each row
        // is printed as its text, then its intent data and data id, one row per line, so the
        // expected string fixes both the contents and the order.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.garlano.itunerclassical.search/search_suggest_query"), null, " ?", new String[]{"opera"}, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))).append(' ')
                    .append(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))).append('/')
                    .append(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))).append('\n');
        }
        assertEquals("LA Opera Live local_search/radio/3\nOpera Backstage local_search/podcast/203\n"
                + "Ópera do Porto local_search/radio/10\nNoites de Ópera local_search/podcast/207\n", rows.toString());
    }

    @Test
    public void voiceSearchPlaysTheRadioItNames() throws Exception {
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        Activity main = PhoneScreensTest.launch(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(SearchManager.QUERY, "Hudson News"));
        Intent command;
        // Started services are drained until one is addressed to MediaService; intents without a
        // component are skipped.
        do {
            command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!MediaService.class.getName().equals(command.getComponent() != null ? command.getComponent().getClassName() : null));
        // The command is fed to the service by hand, with flags 0 and start id 1, because
        // Robolectric does not deliver it.
        service.onStartCommand(command, 0, 1);
        TestHost.idle(3000);
        assertEquals("Hudson News Radio", service.getCurrentPlayable().getTitle(main).toString());
        assertTrue(PhoneScreensTest.text(main, R.id.fragment_player).startsWith("Hudson News Radio"));
    }

    @Test
    public void aPodcastSuggestionOpensThePodcastNotARadio() throws Exception {
        // Only the splash is run, not the screen after it. The id in the URI must come out as the
        // podcast extra, and the radio extra must stay unset at -1.
        Intent next = TestHost.runSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("local_search/podcast/3")));
        assertEquals(3, next.getLongExtra(SplashActivity.INTENT_PODCAST_EXTRA, -1));
        assertEquals(-1, next.getLongExtra(SplashActivity.INTENT_RADIO_EXTRA, -1));
    }
}

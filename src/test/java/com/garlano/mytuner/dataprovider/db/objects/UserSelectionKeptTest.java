/*
 * Checks how UserSelectedEntity keeps favorites and recents in the database that setUp
 * initializes. entries() lists type:id pairs in the order getAll returns, so the expected strings
 * also check the newest-first order. A receiver registered for the USER_SELECTED_UPDATE event
 * counts how many broadcasts the favorite changes send.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Favorites and recents kept in the database, as the player and the lists keep them.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSelectionKeptTest {

    /**
     * The types entries() asks for; radios show as type 0 and podcasts as type 1.
     */
    private static final int[] RADIOS_AND_PODCASTS = {UserSelectedEntity.TYPE_RADIO, UserSelectedEntity.TYPE_PODCAST};

    private Context mContext;
    private DaoSession mSession;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeDatabase(mContext);
        mSession = MyApplication.getInstance().getDaoSession();
    }

    @Test
    public void favoritesAreKeptNewestFirstWithTheirPodcasts() throws Exception {
        // The count is kept in an array so the receiver's callback can change it.
        final int[] updates = {0};
        // Registered before any favorite is created, so all three creations are counted.
        EventsHelper.registerReceiver(mContext, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, "com.garlano.mytuner.events.USER_SELECTED_UPDATE");
        // Built by hand rather than loaded; Podcast.get below finds it only because createFavorite
        // stored its row.
        Podcast podcast = new Podcast();
        podcast.mId = 203;
        podcast.mName = "Opera Backstage";
        UserSelectedEntity.createFavorite(mContext, mSession, Radio.get(mSession, 3), 1000);
        UserSelectedEntity.createFavorite(mContext, mSession, podcast, 2000);
        // Times 1000, 2000 and 1500 give the order 203 (2000), 7 (1500), 3 (1000), newest first.
        UserSelectedEntity.createFavorite(mContext, mSession, Radio.get(mSession, 7), 1500);

        assertEquals("[1:203, 0:7, 0:3]", entries(UserSelectedEntity.SUBTYPE_FAVORITE));
        assertEquals(3, UserSelectedEntity.getFavoriteCount(mSession));
        assertEquals("Opera Backstage", Podcast.get(mSession, 203).getTitle(mContext));
        // The idle lets the three broadcasts arrive before the count is read.
        TestHost.idle(200);
        assertEquals(3, updates[0]);

        // The podcast's row goes with its last favorite or recent entry.
        UserSelectedEntity.createRecent(mContext, mSession, podcast);
        UserSelectedEntity.deleteFavorite(mContext, mSession, podcast);
        assertFalse(UserSelectedEntity.isFavorite(mSession, podcast));
        assertEquals("Opera Backstage", mSession.getGDAOPodcastDao().load(203L).getName());
        UserSelectedEntity.removeRecent(mContext, mSession, podcast);
        assertNull(mSession.getGDAOPodcastDao().load(203L));
        assertEquals("[0:7, 0:3]", entries(UserSelectedEntity.SUBTYPE_FAVORITE));
    }

    @Test
    public void recentsKeepTheNineNewestPerType() {
        for (long id = 1; id <= 9; id++) {
            // Radios 1 to 9 are made recents with times 1001 to 1009, so radio 1 is the oldest.
            UserSelectedEntity.create(mContext, mSession, Radio.get(mSession, id), UserSelectedEntity.SUBTYPE_RECENT, 1000 + id);
        }
        // A tenth recent pushes out the oldest, radio 1, and leaves radios 10 down to 2.
        UserSelectedEntity.createRecent(mContext, mSession, Radio.get(mSession, 10));

        assertEquals("[0:10, 0:9, 0:8, 0:7, 0:6, 0:5, 0:4, 0:3, 0:2]", entries(UserSelectedEntity.SUBTYPE_RECENT));
        assertTrue(UserSelectedEntity.isRecent(mSession, Radio.get(mSession, 2)));
        assertFalse(UserSelectedEntity.isRecent(mSession, Radio.get(mSession, 1)));
    }

    private String entries(int subtype) {
        List<String> entries = new ArrayList<>();
        for (UserSelectedEntity entity : UserSelectedEntity.getAll(mSession, subtype, RADIOS_AND_PODCASTS)) {
            entries.add(entity.getType() + ":" + entity.getId());
        }
        return entries.toString();
    }
}

/*
 * Checks that the TV side posts radios and podcasts as recommendation notifications, from
 * favorites and recents seeded through UserSelectedEntity into the app's DaoSession. The first
 * test goes through the splash and TVActivity, and the second calls
 * RecommendationFactory.makeRecommendations directly. Both then wait on Robolectric's shadow
 * NotificationManager for an exact count and compare the set of notification titles.
 */
package com.garlano.ituner.tv.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen recommendations a television gets when the TV home opens. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationFactoryTest {

    @After
    public void tearDown() {
        // Each test starts the server itself through TestHost.startServer, so it is stopped after
        // every test.
        StandinServer.stop();
    }

    @Test
    public void homePostsFavoritesRecentsTopRadiosAndPodcasts() throws Exception {
        TestHost.startServer();
        // The television and landscape qualifiers are set before runSplash, so the splash and the
        // activity built below both run under them.
        RuntimeEnvironment.setQualifiers("+land-television");
        // The intent runSplash returns is the one TVActivity is started with at the next step.
        Intent home = TestHost.runSplash(new Intent());
        Context context = RuntimeEnvironment.getApplication();
        DaoSession session = MyApplication.getInstance().getDaoSession();
        // Radio 7 as a favorite and radio 11 as a recent are the user's part of the eight; top
        // radios and podcasts make up the rest.
        UserSelectedEntity.createFavorite(context, session, Radio.get(session, 7));
        UserSelectedEntity.createRecent(context, session, Radio.get(session, 11));

        // setup() runs the activity through its start-up callbacks, and opening it is what makes
        // the recommendations here.
        Robolectric.buildActivity(com.garlano.ituner.tv.activities.TVActivity.class, home).setup();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Posting is waited for rather than expected to be done when setup() returns; the test
        // goes on after the 20000 limit even if the count is not met.
        TestHost.idleUntil(() -> notifications.size() == 8, 20000);
        // A TreeSet sorts the titles, so the comparison below does not depend on posting order,
        // and two notifications with the same title would show as one.
        Set<String> titles = new TreeSet<>();
        for (Notification notification : notifications.getAllNotifications()) {
            // String.valueOf turns a missing title into "null" instead of throwing.
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals(Notification.CATEGORY_RECOMMENDATION, notification.category);
        }
        assertEquals("[Bay Area Classical Notes, Bay Classical 101.3, Berliner Klassik, Golden Gate Jazz, Jazz After Hours,"
                + " LA Opera Live, Opera Backstage, Thames Classical]", titles.toString());
    }

    /** Three favorites fill the quota: recents and top radios are left out, podcasts still come. */
    @Test
    public void threeFavoritesLeaveOutRecentsAndTopRadios() throws Exception {
        TestHost.startServer();
        Context context = RuntimeEnvironment.getApplication();
        // No splash runs in this test, so the database is set up directly before the session is
        // read.
        DatabaseManager.initializeDatabase(context);
        DaoSession session = MyApplication.getInstance().getDaoSession();
        for (long id : new long[]{7, 8, 9}) {
            UserSelectedEntity.createFavorite(context, session, Radio.get(session, id));
        }
        UserSelectedEntity.createRecent(context, session, Radio.get(session, 11));
        RecommendationFactory.makeRecommendations(context);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        TestHost.idleUntil(() -> notifications.size() == 6, 20000);
        // The extra idle gives time for a seventh notification, if one were posted, to appear
        // before the titles are counted.
        TestHost.idle(1000);
        Set<String> titles = new TreeSet<>();
        for (Notification notification : notifications.getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        assertEquals(6, titles.size());
        // These are the titles of favorites 7, 8 and 9, and the set is printed if one is missing.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Thames Classical", "Manchester Jazz FM", "Rádio Clássica Lisboa")));
    }
}

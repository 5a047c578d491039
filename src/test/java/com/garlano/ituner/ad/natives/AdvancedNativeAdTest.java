/*
 * Checks the player's native ad when AdMob reports no fill: a play-state event starts the ad
 * cycle, and the test waits until the ad view has content with its loading overlay hidden. It then
 * checks that the in-house promo has a headline and a body, and that tapping it starts a view
 * intent for a Play Store details page.
 */
package com.garlano.ituner.ad.natives;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.ad.AdsTestHost;
import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native ad in the player: with AdMob reporting no fill, it shows one of the in-house promos,
 * whose tap opens its store page.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedNativeAdTest {

    private ActivityController<DrawerMainActivity> mScreen;

    @After
    public void leave() throws Exception {
        AdsTestHost.leave(mScreen);
    }

    @Test
    public void playerShowsTheInHousePromo() throws Exception {
        TestHost.startServer();
        mScreen = Robolectric.buildActivity(DrawerMainActivity.class).setup();
        Activity activity = mScreen.get();
        // The native container view is itself the AdvancedNativeAd, so its children are the
        // inflated ad layout.
        AdvancedNativeAd ad = activity.findViewById(R.id.rl_native_container);

        // The play state changes (as the media service reports it): the player starts its ad cycle.
        EventsHelper.sendEvent(activity, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
        // Both conditions are needed: children appear before loading finishes, and the overlay is
        // gone only once the promo is bound.
        assertTrue(TestHost.idleUntil(() -> ad.getChildCount() > 0
                && ad.findViewById(R.id.loading_overlay).getVisibility() == View.GONE, 20000));

        TextView headline = ad.findViewById(R.id.appinstall_headline);
        TextView body = ad.findViewById(R.id.appinstall_body);
        assertTrue(headline.getText().length() > 0 && body.getText().length() > 0);
        // The click goes to the first child, the inflated promo layout, and the started intent is
        // read from Robolectric's record of the activity's starts.
        ad.getChildAt(0).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString(), link.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
    }
}

/*
 * Checks NavigationManager.clearBackstack against a real support FragmentManager: four fragments
 * are added to the back stack, and afterwards it must hold no entries.
 */
package com.garlano.ituner.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NavigationManagerTest {

    @Test
    public void clearBackstackPopsEveryEntry() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        for (int i = 0; i < 4; i++) {
            manager.beginTransaction().add(android.R.id.content, new Fragment()).addToBackStack(null).commit();
            // Executing each commit at once makes the back stack count exact before the next entry
            // is added.
            manager.executePendingTransactions();
        }
        NavigationManager.clearBackstack(activity);
        assertEquals(0, manager.getBackStackEntryCount());
    }
}

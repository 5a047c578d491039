/*
 * Static helpers that put a navigation entity on screen, either as a fragment inside a container
 * of the current activity or by starting a separate activity. The short `showFragment` overloads
 * fill in defaults and hand off to the six-argument version. That version reuses a fragment
 * already registered under the entity's tag, or asks the entity to build one, then commits an add
 * or replace with a direction-based animation. `clearBackstack` is called from both branches
 * whenever history must be discarded. The `showScreen` overloads likewise chain to the last one,
 * which starts `ContentListActivity` carrying the entity.
 */
package com.garlano.ituner.navigation;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garlano.ituner.application.activities.ContentListActivity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.itunerlib.R;

public class NavigationManager {

    /**
     * Navigation option codes: 0 to 8 name destinations and -1 stands for the previous screen.
     */
    public static final int OPTION_PREVIOUS = -1;
    public static final int OPTION_HOME = 0;
    public static final int OPTION_RADIOS = 1;
    public static final int OPTION_PODCASTS = 2;
    public static final int OPTION_TOPS = 3;
    public static final int OPTION_FAVORITES = 4;
    public static final int OPTION_PREFERENCES = 5;
    public static final int OPTION_BUNDLED_MUSICS = 6;
    public static final int OPTION_RADIOS_MENU = 7;
    public static final int OPTION_SEARCH = 8;

    /**
     * Direction codes for the `ANIMATE_FROM` argument of `showFragment`; `ANIMATE_NONE`, or any
     * value not matched there, leaves the transaction with its default animations.
     */
    public static final int ANIMATE_NONE = -1;
    public static final int ANIMATE_FROM_TOP = 0;
    public static final int ANIMATE_FROM_LEFT = 1;
    public static final int ANIMATE_FROM_RIGHT = 2;
    public static final int ANIMATE_FROM_BOTTOM = 3;

    /**
     * A null activity makes this a no-op. Each `popBackStackImmediate` runs synchronously, so the
     * entry count drops on every pass and the loop ends once the count reaches zero.
     */
    public static void clearBackstack(FragmentActivity fragmentActivity) {

        FragmentManager fragmentManager = null;
        if (fragmentActivity != null) {
            fragmentManager = fragmentActivity.getSupportFragmentManager();
        }
        if (fragmentManager != null) {
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    /**
     * Defaults: no back stack entry, the fragment is added rather than replacing, and it animates
     * from the left.
     */
    public static Fragment showFragment(FragmentActivity fragmentActivity, NavigationEntity<?> navigationEntity, int containerViewId) {
        return showFragment(fragmentActivity, navigationEntity, containerViewId, false);
    }

    public static Fragment showFragment(FragmentActivity fragmentActivity, NavigationEntity<?> navigationEntity, int containerViewId, boolean addToBackStack) {
        return showFragment(fragmentActivity, navigationEntity, containerViewId, addToBackStack, false);
    }

    public static Fragment showFragment(FragmentActivity fragmentActivity, NavigationEntity<?> navigationEntity, int containerViewId, boolean addToBackStack, boolean removeCurrent) {
        return showFragment(fragmentActivity, navigationEntity, containerViewId, addToBackStack, removeCurrent, ANIMATE_FROM_LEFT);
    }


    /**
     * Returns the existing or newly created fragment, or null when the entity is null or yields no
     * fragment. The activity must be non-null because its fragment manager is read first.
     */
    public static Fragment showFragment(FragmentActivity fragmentActivity, NavigationEntity<?> navigationEntity, int containerViewId, boolean addToBackStack, boolean removeCurrent, int ANIMATE_FROM) {

        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

        Fragment fragment = null;
        if (navigationEntity != null) {

            String tag = navigationEntity.getEntityTag();
            // Looking up by the entity's tag lets a screen that is already attached be shown again
            // instead of being rebuilt.
            fragment = fragmentManager.findFragmentByTag(tag);

            if (fragment == null) {

                fragment = navigationEntity.getFragment();

                if (fragment != null) {

                    // Create and add the fragment
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // The four arguments are the enter, exit, pop-enter and pop-exit animations.
                    // The 0 means the outgoing fragment gets no exit animation.
                    if (ANIMATE_FROM == ANIMATE_FROM_RIGHT) {
                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.slide_in_left, R.anim.slide_out_right);
                    } else if (ANIMATE_FROM == ANIMATE_FROM_LEFT) {
                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, 0, R.anim.slide_in_right, R.anim.slide_out_left);
                    } else if (ANIMATE_FROM == ANIMATE_FROM_TOP) {
                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, 0, R.anim.slide_in_bot, R.anim.slide_out_top);
                    } else if (ANIMATE_FROM == ANIMATE_FROM_BOTTOM) {
                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bot, 0, R.anim.slide_in_top, R.anim.slide_out_bot);
                    }

                    // `replace` removes whatever fragments the container holds, while `add` places
                    // the new one on top of them.
                    if (removeCurrent) {
                        fragmentTransaction.replace(containerViewId, fragment, tag);
                    } else {
                        fragmentTransaction.add(containerViewId, fragment, tag);
                    }

                    // When the step is not recorded, earlier history is popped at once. The new
                    // transaction is still pending at that point, so it is committed after the
                    // pops.
                    if (addToBackStack) {
                        fragmentTransaction.addToBackStack(null);
                    } else {
                        clearBackstack(fragmentActivity);
                    }
                    // `commitAllowingStateLoss` lets the commit go through even after the activity
                    // has saved its state. The change can then be lost if that state is restored.
                    fragmentTransaction.commitAllowingStateLoss();

                }

            } else {
                // On this path the back stack is always cleared and the transaction is never
                // recorded, whatever `addToBackStack` says.
                clearBackstack(fragmentActivity);

                // Show the existing fragment again
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                if (ANIMATE_FROM == ANIMATE_FROM_RIGHT) {
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.slide_in_left, R.anim.slide_out_right);
                } else if (ANIMATE_FROM == ANIMATE_FROM_LEFT) {
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, 0, R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (ANIMATE_FROM == ANIMATE_FROM_TOP) {
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, 0, R.anim.slide_in_bot, R.anim.slide_out_top);
                } else if (ANIMATE_FROM == ANIMATE_FROM_BOTTOM) {
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_bot, 0, R.anim.slide_in_top, R.anim.slide_out_bot);
                }

                if (removeCurrent) {
                    fragmentTransaction.replace(containerViewId, fragment, tag).commitAllowingStateLoss();
                } else {
                    fragmentTransaction.add(containerViewId, fragment, tag).commitAllowingStateLoss();
                }

            }
        }

        return fragment;

    }

    public static void showScreen(final FragmentActivity fragmentActivity, NavigationEntity<?> entity, final int container) {
        showScreen(fragmentActivity, entity, container, true);
    }

    public static void showScreen(final FragmentActivity fragmentActivity, NavigationEntity<?> entity, final int container, final boolean animated) {
        showScreen(fragmentActivity, entity, container, animated, false);
    }

    public static void showScreen(final FragmentActivity fragmentActivity, NavigationEntity<?> entity, final int container, final boolean animated, final boolean addToBackStack) {
        showScreen(fragmentActivity, entity, container, animated, addToBackStack, ANIMATE_FROM_LEFT);
    }

    /**
     * Only the activity and the entity are used here. The entity travels as an intent extra under
     * the key `ContentListActivity.EXTRA_NAVIGATION_ENTITY`, which the receiving activity must
     * read back.
     */
    public static void showScreen(final FragmentActivity fragmentActivity, NavigationEntity<?> entity, final int container, final boolean animated, final boolean addToBackStack, final int ANIMATE_FROM) {

        Intent intent = new Intent(fragmentActivity, ContentListActivity.class);
        intent.putExtra("ContentListActivity.EXTRA_NAVIGATION_ENTITY", entity);
        fragmentActivity.startActivity(intent);

    }

}

/*
 * Holds the car-screen playlist as one shared list of playables and answers next/previous queries
 * against it. setPlaylist rebuilds the list from loaded navigation items and broadcasts
 * CAR_PLAYLIST_CHANGED. getNext and getPrevious move through the list by position without
 * wrapping, and fall back to the playable's own links from the DAO session when it is not in the
 * list.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.ArrayList;
import java.util.List;

public class CarPlaylistManager {

    private static CarPlaylistManager sInstance;

    private final ArrayList<Playable> mCurrentPlaylist = new ArrayList<>();

    /**
     * Created lazily on the first call and shared by every later caller.
     */
    public static CarPlaylistManager getInstance() {
        if (sInstance == null)
            sInstance = new CarPlaylistManager();
        return sInstance;
    }

    /**
     * Example with [A, B, C]: getNext(B) is C and getNext(C) is null, while getNext(X) for an X
     * not in the list returns X.getNextPlayable. Lookup uses indexOf, so membership follows the
     * playables' equals.
     */
    public Playable getNext(Playable playable) {
        if (playable != null) {
            int index = mCurrentPlaylist.indexOf(playable);
            if (index != -1) {
                if (index < mCurrentPlaylist.size() - 1) {
                    return mCurrentPlaylist.get(index + 1);
                }
            } else {
                return playable.getNextPlayable(MyApplication.getInstance().getDaoSession());
            }
        }
        return null;
    }

    public Playable getPrevious(Playable playable) {
        if (playable != null) {
            int index = mCurrentPlaylist.indexOf(playable);
            if (index != -1) {
                if (index > 0) {
                    return mCurrentPlaylist.get(index - 1);
                }
            } else {
                return playable.getPreviousPlayable(MyApplication.getInstance().getDaoSession());
            }
        }
        return null;
    }

    public boolean hasNext(Playable playable) {
        return getNext(playable) != null;
    }

    public boolean hasPrevious(Playable playable) {
        return getPrevious(playable) != null;
    }

    /**
     * A null list clears the playlist without an event. Any other list, even an empty one, is
     * rebuilt from its Radio and PodcastEpisode items, with favorites unwrapped first, and the
     * change is then broadcast.
     */
    public void setPlaylist(Context context, List<? extends NavigationEntityItem> data) {
        if (data != null) {
            mCurrentPlaylist.clear();
            int size = data.size();
            for (int i = 0; i < size; i++) {
                NavigationEntityItem entityItem = data.get(i);
                if (entityItem instanceof FavoriteEntityItem) {
                    entityItem = ((FavoriteEntityItem) entityItem).getItem();
                }
                if ((entityItem instanceof Radio) || (entityItem instanceof PodcastEpisode)) {
                    mCurrentPlaylist.add((Playable) entityItem);
                }
            }
            EventsHelper.sendEvent(context, "com.garlano.mytuner.events.CAR_PLAYLIST_CHANGED");
        } else {
            mCurrentPlaylist.clear();
        }
    }
}

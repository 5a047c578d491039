package com.garlano.player.playlist;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of a Playlist, as named values: "uri", "title", and "playable" (non-null when the uri
 * is a stream a player can open directly, null when it still has to be resolved).
 */
public class PlaylistEntry {

    private final Map<String, String> mValues = new HashMap<>();

    public PlaylistEntry(String uri, String title, boolean playable) {
        mValues.put("uri", uri);
        mValues.put("title", title);
        mValues.put("playable", playable ? "true" : null);
    }

    public String get(String key) {
        return mValues.get(key);
    }
}

package com.garlano.player.playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries found when one URL is resolved: a single playable stream, or the entries of a
 * playlist file.
 */
public class Playlist {

    private final List<PlaylistEntry> mPlaylistEntries = new ArrayList<>();

    /**
     * The list itself, not a copy; callers may reorder it.
     */
    public List<PlaylistEntry> getPlaylistEntries() {
        return mPlaylistEntries;
    }
}

/*
 * Each wrapper owns one platform client, created from the given PendingIntent. State and
 * transport-flag setters pass straight through to it. editMetadata hands out a chainable editor
 * around the platform's own editor. Only RemoteControlHelper, in the same package, reaches the
 * platform client to register it with the AudioManager.
 */
package com.garlano.ituner.media.service;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps the platform RemoteControlClient that shows the player's state, metadata and artwork on
 * the lock screen. Registered through RemoteControlHelper.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

    private final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        // The PendingIntent is where the platform sends media button events.
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    /**
     * Collects metadata changes; nothing is shown until apply().
     */
    public static class MetadataEditorCompat {

        /**
         * Exposes the platform's artwork key so callers can pass it to putBitmap without touching
         * the platform class.
         */
        public static final int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK;

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        /**
         * Private, so editors come only from editMetadata.
         */
        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            // Returns itself so several puts can be chained before apply.
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            mActualMetadataEditor.apply();
        }
    }

    /**
     * @param startEmpty true to drop all earlier metadata
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // A fresh editor on each call; with false, keys that are not put again keep their earlier
        // values.
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * Package-private, so only code in this package, such as RemoteControlHelper, gets the
     * platform client.
     */
    RemoteControlClient getActualRemoteControlClient() {
        return mActualRemoteControlClient;
    }
}

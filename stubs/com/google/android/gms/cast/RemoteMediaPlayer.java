// Stand-in for the Cast SDK (not served): the media channel to a receiver. No receiver is found,
// so it has no status and every request reports failure.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private OnStatusUpdatedListener mOnStatusUpdatedListener;

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mOnStatusUpdatedListener = listener;
    }

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    public MediaStatus getMediaStatus() {
        return null;
    }

    public long getApproximateStreamPosition() {
        return 0;
    }

    public long getStreamDuration() {
        return 0;
    }

    /**
     * Fails at once with Cast.NO_RECEIVER here, as play, seek and stop do; the SDK sends the
     * request to the receiver.
     */
    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo) {
        return failed(client);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return failed(client);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return failed(client);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return failed(client);
    }

    /**
     * Ignores the message, so the status listener is never called, unlike the SDK.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    private static PendingResult<MediaChannelResult> failed(GoogleApiClient client) {
        return PendingResults.immediateFailedResult(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return Cast.NO_RECEIVER;
            }
        }, client);
    }
}

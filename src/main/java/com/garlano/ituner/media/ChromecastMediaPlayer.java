/*
 * Plays a playable on a Cast receiver through one of two routes chosen by setDataSource. A
 * seekable, non-bundled playable has its stream address loaded straight into a RemoteMediaPlayer.
 * Bundled music and non-seekable streams are opened in a local FFmpegMediaPlayer, and the address
 * that player reports from getServerAddress is what the receiver is asked to load. Position,
 * duration and play state are answered by the remote player when it exists, otherwise by the local
 * one. Events from both players are turned into calls on one MediaPlayerListener, which
 * setMediaListener must set before setDataSource because that method calls it without a null
 * check.
 */
package com.garlano.ituner.media;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.objects.BundledMusic;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;

import wseemann.media.FFmpegMediaPlayer;

public class ChromecastMediaPlayer {

    private static final String TAG = ChromecastMediaPlayer.class.getSimpleName();

    /**
     * Local player; present only after the restream route has run, and kept after reset or stop so
     * it can be reused.
     */
    private FFmpegMediaPlayer mFfmpegMediaPlayer;
    /**
     * Created lazily by setDataSource and reused across sources; release stops it but keeps the
     * reference.
     */
    private RemoteMediaPlayer mRemoteMediaPlayer;

    private MediaPlayerListener mListener;

    public ChromecastMediaPlayer() {

    }

    /**
     * Milliseconds. The remote player wins when both exist, so in the restream route the
     * receiver's position is reported. The remote long is narrowed to int; -1 means no player
     * exists yet.
     */
    public int getCurrentPosition() {
        if (mRemoteMediaPlayer != null) {
            return (int) mRemoteMediaPlayer.getApproximateStreamPosition();
        } else if (mFfmpegMediaPlayer != null) {
            return mFfmpegMediaPlayer.getCurrentPosition();
        } else {
            return -1;
        }
    }

    /**
     * Same precedence and -1 sentinel as getCurrentPosition, applied to the stream length.
     */
    public int getDuration() {
        if (mRemoteMediaPlayer != null) {
            return (int) mRemoteMediaPlayer.getStreamDuration();
        } else if (mFfmpegMediaPlayer != null) {
            return mFfmpegMediaPlayer.getDuration();
        } else {
            return -1;
        }
    }

    public FFmpegMediaPlayer getPlayer() {
        return mFfmpegMediaPlayer;
    }

    /**
     * False when no player exists or when the receiver has not yet sent any media status.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (mRemoteMediaPlayer != null) {
            MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
            if (mediaStatus != null)
                isPlaying = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
        } else if (mFfmpegMediaPlayer != null) {
            isPlaying = mFfmpegMediaPlayer.isPlaying();
        }
        return isPlaying;
    }

    /**
     * The local player is released and dropped, so the next restream builds a new one. The remote
     * stop needs a connected client; a null client skips it and an IllegalStateException from stop
     * is only logged.
     */
    public void release(GoogleApiClient googleApiClient) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.release();
            mFfmpegMediaPlayer = null;
        }
        if (mRemoteMediaPlayer != null && googleApiClient != null) {
            try {
                mRemoteMediaPlayer.stop(googleApiClient);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike release, the local player is reset but kept.
     */
    public void reset(GoogleApiClient googleApiClient) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.reset();
        }
        if (mRemoteMediaPlayer != null && googleApiClient != null) {
            try {
                mRemoteMediaPlayer.stop(googleApiClient);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the requested offset on success, or -1 when no usable player or client exists or the
     * remote seek threw. Precedence is the reverse of the getters: the local player is sought when
     * present. Example: only a remote player and a live client, seekTo(client, 30000) returns
     * 30000.
     */
    public int seekTo(GoogleApiClient googleApiClient, int msec) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.seekTo(msec);
        } else if (mRemoteMediaPlayer != null && googleApiClient != null) {
            try {
                mRemoteMediaPlayer.seek(googleApiClient, msec);
            } catch (IllegalStateException e) {
                msec = -1;
            }
        } else {
            msec = -1;
        }
        return msec;
    }

    public void setDataSource(final GoogleApiClient googleApiClient, final String streamFile, final Playable radioStation) {

        Context context = MyApplication.getInstance().getApplicationContext();

        // Without a client nothing can be cast, so the source is reported finished at once.
        if (googleApiClient == null) {
            mListener.onCompletion(this);
        } else {
            // Whatever was playing for the previous source is silenced before the new one is set
            // up.
            if (mFfmpegMediaPlayer != null) {
                mFfmpegMediaPlayer.reset();
            }
            if (mRemoteMediaPlayer != null) {
                try {
                    mRemoteMediaPlayer.stop(googleApiClient);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // Bundled music short-circuits, so isSeekable is called only for other playables.
            if (radioStation instanceof BundledMusic || !radioStation.isSeekable()) {
                try {
                    final FFmpegMediaPlayer ffmpegPlayer = new FFmpegMediaPlayer();
                    // The field now points at this new player; the background task compares
                    // against it later.
                    mFfmpegMediaPlayer = ffmpegPlayer;
                    mFfmpegMediaPlayer.reset();
                    mFfmpegMediaPlayer.setDataSource(streamFile, true);
                    // getServerAddress runs off the main thread; onPostExecute then continues on
                    // the main thread.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            return ffmpegPlayer.getServerAddress();
                        }
                        @Override
                        protected void onPostExecute(String s) {
                            // If setDataSource ran again meanwhile, the field holds a newer player
                            // and this stale address is discarded.
                            if (ffmpegPlayer != mFfmpegMediaPlayer) {
                                return;
                            }
                            // A null or empty address means there is nothing for the receiver to
                            // load, so completion is reported.
                            if (s != null && !s.isEmpty()) {
                                Log.e("ChromecastMediaPlayer", "Restreaming at " + s);
                                try {
                                    if (mRemoteMediaPlayer == null) {
                                        mRemoteMediaPlayer = new RemoteMediaPlayer();
                                        mRemoteMediaPlayer.setOnStatusUpdatedListener(mOnStatusUpdatedListener);
                                    }
                                    // Registers the remote player as receiver of its namespace's
                                    // messages on this client, which is how status updates reach
                                    // mOnStatusUpdatedListener.
                                    Cast.CastApi.setMessageReceivedCallbacks(googleApiClient,
                                            mRemoteMediaPlayer.getNamespace(),
                                            mRemoteMediaPlayer);
                                    com.google.android.gms.cast.MediaMetadata mediaMetadata2 = new com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                                    mediaMetadata2.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, radioStation.getTitle(context).toString());
                                    mediaMetadata2.putString(com.google.android.gms.cast.MediaMetadata.KEY_ARTIST, radioStation.getSubTitle(context).toString());
                                    // The artwork URL is requested with arguments true and 600 and
                                    // attached as the receiver's image.
                                    mediaMetadata2.addImage(new WebImage(Uri.parse(radioStation.getImageURL(true, 600))));
                                    final MediaInfo mediaInfo = new MediaInfo.Builder(s)
                                            .setContentType("audio/wav")
                                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                            .setMetadata(mediaMetadata2)
                                            .build();

                                    mFfmpegMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                                    mFfmpegMediaPlayer.setOnErrorListener(mOnErrorListener);
                                    mFfmpegMediaPlayer.setOnInfoListener(mOnInfoListener);
                                    mFfmpegMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
                                    mFfmpegMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
                                    // The local player starts first, then the receiver loads the
                                    // address; load success reports prepared to the listener and
                                    // failure reports completion. mOnPreparedListener is not
                                    // attached here.
                                    mFfmpegMediaPlayer.setOnPreparedListener(new FFmpegMediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(FFmpegMediaPlayer fFmpegMediaPlayer) {
                                            fFmpegMediaPlayer.start();
                                            mRemoteMediaPlayer.load(googleApiClient, mediaInfo).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                                @Override
                                                public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                                                    if (mediaChannelResult.getStatus().isSuccess()) {
                                                        Log.d(TAG, "Chromecast: media loaded successfully");
                                                        mListener.onPrepared(ChromecastMediaPlayer.this);
                                                    } else {
                                                        Log.d(TAG, "Chromecast: failed to load media");
                                                        mListener.onCompletion(ChromecastMediaPlayer.this);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    mFfmpegMediaPlayer.prepareAsync();
                                } catch (Exception e) {
                                    Log.e("ChromecastMediaPlayer", e.getMessage(), e);

                                }
                            } else {
                                mListener.onCompletion(ChromecastMediaPlayer.this);
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Lazily created once; the status listener is attached only at creation, so a
                // reused player keeps it.
                if (mRemoteMediaPlayer == null) {
                    mRemoteMediaPlayer = new RemoteMediaPlayer();
                    mRemoteMediaPlayer.setOnStatusUpdatedListener(mOnStatusUpdatedListener);
                }
                try {
                    Cast.CastApi.setMessageReceivedCallbacks(googleApiClient,
                            mRemoteMediaPlayer.getNamespace(),
                            mRemoteMediaPlayer);
                    com.google.android.gms.cast.MediaMetadata mediaMetadata = new com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                    mediaMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, radioStation.getTitle(context).toString());
                    mediaMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_ARTIST, radioStation.getSubTitle(context).toString());
                    mediaMetadata.addImage(new WebImage(Uri.parse(radioStation.getImageURL(true, 600))));
                    MediaInfo mediaInformation = new MediaInfo.Builder(streamFile)
                            .setContentType("audio/wav")
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            .setMetadata(mediaMetadata)
                            .build();
                    // Load success reports prepared and a failed load reports completion, matching
                    // the restream route.
                    mRemoteMediaPlayer.load(googleApiClient, mediaInformation).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                            if (mediaChannelResult.getStatus().isSuccess()) {
                                Log.d(TAG, "Media loaded successfully");
                                mListener.onPrepared(ChromecastMediaPlayer.this);
                            } else {
                                mListener.onCompletion(ChromecastMediaPlayer.this);
                            }
                        }
                    });
                } catch (IllegalArgumentException | SecurityException
                        | IllegalStateException | IOException ex) {
                    Log.e(ex.getClass().getName(), ex.getMessage());
                }
            }
        }
    }

    public void setMediaListener(MediaPlayerListener mediaListener) {
        mListener = mediaListener;
    }

    /**
     * Starts whichever players exist; in the restream route both the local player and the receiver
     * are resumed.
     */
    public void start(GoogleApiClient googleApiClient) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.start();
        }
        if (mRemoteMediaPlayer != null) {
            if (googleApiClient != null) {
                try {
                    mRemoteMediaPlayer.play(googleApiClient);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets the local player but keeps it, and stops the receiver only when a client is given.
     */
    public void stop(GoogleApiClient googleApiClient) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.reset();
        }
        if (mRemoteMediaPlayer != null && googleApiClient != null) {
            try {
                mRemoteMediaPlayer.stop(googleApiClient);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Callbacks mirror the local player's events with this wrapper as the source, so callers see
     * one player type whichever route was taken.
     */
    public interface MediaPlayerListener {
        void onCompletion(ChromecastMediaPlayer player);
        void onBufferingUpdate(ChromecastMediaPlayer player, int percent);
        void onError(ChromecastMediaPlayer player, int what, int extra);
        void onInfo(ChromecastMediaPlayer player, int what, int extra);
        void onPrepared(ChromecastMediaPlayer player);
        void onSeekComplete(ChromecastMediaPlayer player);
    }


    /**
     * Forwards preparation of the local player; each forwarder here skips the call when no
     * listener is set.
     */
    private FFmpegMediaPlayer.OnPreparedListener mOnPreparedListener =
            new FFmpegMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(FFmpegMediaPlayer mp) {
            if (mListener != null) {
                mListener.onPrepared(ChromecastMediaPlayer.this);
            }
        }
    };

    private FFmpegMediaPlayer.OnCompletionListener mOnCompletionListener =
            new FFmpegMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(FFmpegMediaPlayer mp) {
            if (mListener != null) {
                mListener.onCompletion(ChromecastMediaPlayer.this);
            }
        }
    };

    /**
     * Returns false, leaving the error unhandled as far as the local player is concerned.
     */
    private FFmpegMediaPlayer.OnErrorListener mOnErrorListener =
            new FFmpegMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onError(ChromecastMediaPlayer.this, what, extra);
            }
            return false;
        }
    };

    /**
     * Returns false, so the info event is not marked handled.
     */
    private FFmpegMediaPlayer.OnInfoListener mOnInfoListener =
            new FFmpegMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(FFmpegMediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onInfo(ChromecastMediaPlayer.this, what, extra);
            }
            return false;
        }
    };

    private FFmpegMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener =
            new FFmpegMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(FFmpegMediaPlayer mp, int percent) {
            if (mListener != null) {
                mListener.onBufferingUpdate(ChromecastMediaPlayer.this, percent);
            }
        }
    };

    private FFmpegMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener =
            new FFmpegMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(FFmpegMediaPlayer mp) {
            if (mListener != null) {
                mListener.onSeekComplete(ChromecastMediaPlayer.this);
            }
        }
    };

    /**
     * Only an idle receiver whose idle reason is FINISHED is reported as completion; other states
     * and other idle reasons are ignored. The status is checked for null first because the
     * receiver may not have sent one yet.
     */
    private RemoteMediaPlayer.OnStatusUpdatedListener mOnStatusUpdatedListener =
            new RemoteMediaPlayer.OnStatusUpdatedListener() {
        @Override
        public void onStatusUpdated() {
            if (mListener != null && mRemoteMediaPlayer != null && mRemoteMediaPlayer.getMediaStatus() != null) {
                MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE &&
                        mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                    mListener.onCompletion(ChromecastMediaPlayer.this);
                }
            }
        }
    };

}

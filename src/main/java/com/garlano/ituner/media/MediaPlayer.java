/*
 * Wraps one playback backend at a time behind a single API: an FFmpeg-based player, the platform
 * android.media.MediaPlayer, or a ChromecastMediaPlayer, plus an Equalizer on the local player's
 * audio session. Each setDataSource overload first tears down every existing backend and
 * equalizer, then builds one new backend, attaches the private callback adapters and starts
 * asynchronous preparation or hands the source to the cast player. The adapters forward backend
 * events to the single MediaPlayerListener with this wrapper as the source, and each prepared
 * adapter sets the shared mInitialized flag. Control methods act on whichever backend fields are
 * non-null, so start and seekTo only reach a player once setDataSource has created one.
 */
package com.garlano.ituner.media;

import android.media.audiofx.Equalizer;
import android.util.Log;

import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import wseemann.media.FFmpegMediaPlayer;

public class MediaPlayer {
    /**
     * Backend-neutral callbacks. Every adapter below maps its backend's event onto one of these
     * and passes this wrapper rather than the backend instance, so a listener cannot tell which
     * backend is playing.
     */
    public interface MediaPlayerListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
        void onCompletion(MediaPlayer mp);
        void onError(MediaPlayer mp, int what, int extra);
        void onInfo(MediaPlayer mp, int what, int extra);
        void onPrepared(MediaPlayer mp);
        void onSeekComplete(MediaPlayer mp);
    }

    /**
     * Set to true by each prepared adapter and cleared by release, and by stop when some backend
     * exists. Neither reset nor setDataSource clears it, so after a previous source was prepared
     * it stays true while a new source is still preparing.
     */
    private boolean mInitialized = false;

    /**
     * At most one of these three players is non-null after setDataSource or release; the getters
     * check them in the order FFmpeg, native, Chromecast.
     */
    private FFmpegMediaPlayer mFfmpegMediaPlayer;
    private android.media.MediaPlayer mNativeMediaPlayer;
    private ChromecastMediaPlayer mChromecastMediaPlayer;
    /**
     * Tied to the local player's audio session. It stays null for Chromecast playback and when
     * creating it throws, and setEqualizerPreset then does nothing.
     */
    private Equalizer mEqualizer;

    /**
     * Single receiver for all forwarded events; while it is null, every adapter drops the event.
     */
    private MediaPlayerListener mListener;

    /**
     * Only the local players carry an audio session here; with just a Chromecast player, or with
     * none, the result is -1.
     */
    public int getAudioSessionId() {
        return mFfmpegMediaPlayer != null ? mFfmpegMediaPlayer.getAudioSessionId() : (mNativeMediaPlayer != null ? mNativeMediaPlayer.getAudioSessionId() : -1);
    }

    /**
     * This and getDuration return -1 when no backend exists, for example right after release has
     * cleared the fields.
     */
    public int getCurrentPosition() {
        return mFfmpegMediaPlayer != null ? mFfmpegMediaPlayer.getCurrentPosition() : (mNativeMediaPlayer != null ? mNativeMediaPlayer.getCurrentPosition() : (mChromecastMediaPlayer != null ? mChromecastMediaPlayer.getCurrentPosition() : -1));
    }

    public int getDuration() {
        return mFfmpegMediaPlayer != null ? mFfmpegMediaPlayer.getDuration() : (mNativeMediaPlayer != null ? mNativeMediaPlayer.getDuration() : (mChromecastMediaPlayer != null ? mChromecastMediaPlayer.getDuration() : -1));
    }

    /**
     * With a Chromecast player the call is delegated to it; otherwise the FFmpeg field is
     * returned, which is null while the native player is in use.
     */
    public FFmpegMediaPlayer getPlayer() {
        return mChromecastMediaPlayer != null ? mChromecastMediaPlayer.getPlayer() : mFfmpegMediaPlayer;

    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * False when no backend exists.
     */
    public boolean isPlaying() {
        return mFfmpegMediaPlayer != null ? mFfmpegMediaPlayer.isPlaying() : (mNativeMediaPlayer != null ? mNativeMediaPlayer.isPlaying() : mChromecastMediaPlayer != null && mChromecastMediaPlayer.isPlaying());
    }

    public void pause() {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.pause();
        }
        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.pause();
        }
    }

    public void release() {
        // Returns at once; mInitialized is cleared and the fields are nulled before the caller
        // moves on, and the players are released on a background thread.
        mInitialized = false;
        // Local copies keep the old instances reachable for the background thread after the fields
        // are cleared, so a setDataSource right after this call builds new players instead of
        // touching ones still being released.
        final FFmpegMediaPlayer ffmpegMediaPlayer = mFfmpegMediaPlayer;
        final android.media.MediaPlayer nativeMediaPlayer = mNativeMediaPlayer;
        final ChromecastMediaPlayer chromecastMediaPlayer = mChromecastMediaPlayer;
        final Equalizer equalizer = mEqualizer;
        // Because the fields are cleared on the calling thread, isPlaying returns false and the
        // position getters return -1 as soon as release returns.
        mFfmpegMediaPlayer = null;
        mNativeMediaPlayer = null;
        mChromecastMediaPlayer = null;
        mEqualizer = null;
        // Teardown order on the worker thread is FFmpeg, native, Chromecast, then equalizer. The
        // Chromecast release uses whatever Google API client the manager holds when the thread
        // runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ffmpegMediaPlayer != null) {
                    ffmpegMediaPlayer.release();
                }
                if (nativeMediaPlayer != null) {
                    nativeMediaPlayer.release();
                }
                if (chromecastMediaPlayer != null) {
                    GoogleApiClient client = ChromecastManager.getInstance().getGoogleApiClient();

                    chromecastMediaPlayer.release(client);
                }
                if (equalizer != null) {
                    // Disabled before release, the same order setDataSource uses when it discards
                    // an equalizer.
                    equalizer.setEnabled(false);
                    equalizer.release();
                }
            }
        }).start();
    }

    // Performs reset on the Media Player and sets the Media Player to the Idle State
    public void reset() {
        // Unlike stop, reset leaves mInitialized as it is, and the equalizer is kept.
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.reset();
        }
        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.reset();
        }
        if (mChromecastMediaPlayer != null) {
            GoogleApiClient client = ChromecastManager.getInstance().getGoogleApiClient();

            mChromecastMediaPlayer.reset(client);
        }
    }

    // Jump to specific song position; returns the requested position, or -1 when there is no player
    public int seekTo(int msec) {
        // Only the first existing backend in FFmpeg, native, Chromecast order receives the seek.
        // For example, seekTo(30000) with only a native player calls its seekTo and returns 30000;
        // with no player nothing is called and -1 comes back. The returned value is the request,
        // not a confirmed position; completion arrives later through onSeekComplete.
        int res = -1;

        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.seekTo(msec);
            res = msec;
        }

        else if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.seekTo(msec);
            res = msec;
        }

        else if (mChromecastMediaPlayer != null) {
            GoogleApiClient client = ChromecastManager.getInstance().getGoogleApiClient();

            mChromecastMediaPlayer.seekTo(client, msec);
            res = msec;
        }

        return res;
    }

    /**
     * Only local players take a session id; while Chromecast is in use this call changes nothing.
     */
    public void setAudioSessionId(int sessionId) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.setAudioSessionId(sessionId);
        }
        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.setAudioSessionId(sessionId);
        }
    }

    // Sets the data source (FileDescriptor) to use
    public void setDataSource(FileDescriptor fd, long offset, long length, boolean useNative) {
        // Every previous backend and equalizer is discarded first, so at most one player and one
        // equalizer exist afterwards.
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.reset();
            mFfmpegMediaPlayer.release();
            mFfmpegMediaPlayer = null;
        }
        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.reset();
            // Native callbacks are detached before release so that events from the old player
            // cannot reach mListener while the new source is being set up.
            mNativeMediaPlayer.setOnPreparedListener(null);
            mNativeMediaPlayer.setOnCompletionListener(null);
            mNativeMediaPlayer.setOnErrorListener(null);
            mNativeMediaPlayer.setOnInfoListener(null);
            mNativeMediaPlayer.setOnBufferingUpdateListener(null);
            mNativeMediaPlayer.setOnSeekCompleteListener(null);
            mNativeMediaPlayer.release();
            mNativeMediaPlayer = null;
        }
        // A cast player left from an earlier URL source is released here too, using the client the
        // manager currently holds.
        if (mChromecastMediaPlayer != null) {
            GoogleApiClient client = ChromecastManager.getInstance().getGoogleApiClient();

            mChromecastMediaPlayer.release(client);
            mChromecastMediaPlayer = null;
        }
        if (mEqualizer != null) {
            mEqualizer.setEnabled(false);
            mEqualizer.release();
            mEqualizer = null;
        }
        // useNative selects the platform player; otherwise FFmpeg reads the descriptor range of
        // length bytes starting at offset.
        if (useNative) {
            mNativeMediaPlayer = new android.media.MediaPlayer();
            mNativeMediaPlayer.reset();
            // No completion listener is attached yet. mNativeOnPreparedListener adds it once
            // preparation succeeds, so an error during preparation reaches mListener only as
            // onError and not also as onCompletion.
            mNativeMediaPlayer.setOnPreparedListener(mNativeOnPreparedListener);
            mNativeMediaPlayer.setOnErrorListener(mNativeOnErrorListener);
            mNativeMediaPlayer.setOnInfoListener(mNativeOnInfoListener);
            mNativeMediaPlayer.setOnBufferingUpdateListener(mNativeOnBufferingUpdateListener);
            mNativeMediaPlayer.setOnSeekCompleteListener(mNativeOnSeekCompleteListener);
            boolean preparing = false;
            try {
                mNativeMediaPlayer.setDataSource(fd, offset, length);
                mNativeMediaPlayer.prepareAsync();
                preparing = true;
                // Priority 0 with this player's session id binds the effect to this player's audio
                // session.
                mEqualizer = new Equalizer(0, mNativeMediaPlayer.getAudioSessionId());
                // The preference holds a preset index as text, and the default "-1" means
                // disabled. A stored "2" selects preset 2 and enables it. A non-numeric value
                // throws NumberFormatException after prepareAsync has started, so it is only
                // logged.
                short eqPresetIndex = Short.parseShort(Preferences.getStringSetting(R.string.pref_key_eq, "-1"));
                if (eqPresetIndex != -1) {
                    mEqualizer.usePreset(eqPresetIndex);
                    mEqualizer.setEnabled(true);
                } else {
                    mEqualizer.setEnabled(false);
                }
            } catch (Exception e) {
                // Failures before preparation starts are also reported through mListener.onError;
                // later equalizer failures are only logged.
                // The player stays assigned, and mEqualizer may stay null, which makes
                // setEqualizerPreset a no-op.
                Log.e(e.getClass().getName(), e.getMessage());
                if (!preparing && mListener != null) {
                    mListener.onError(MediaPlayer.this, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        } else {
            // Same setup as the native branch, except that the completion listener is attached up
            // front and the equalizer uses the FFmpeg player's audio-track session id.
            mFfmpegMediaPlayer = new FFmpegMediaPlayer();
            mFfmpegMediaPlayer.reset();
            mFfmpegMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mFfmpegMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mFfmpegMediaPlayer.setOnErrorListener(mOnErrorListener);
            mFfmpegMediaPlayer.setOnInfoListener(mOnInfoListener);
            mFfmpegMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
            mFfmpegMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
            boolean preparing = false;
            try {
                mFfmpegMediaPlayer.setDataSource(fd, offset, length);
                mFfmpegMediaPlayer.prepareAsync();
                preparing = true;
                mEqualizer = new Equalizer(0, mFfmpegMediaPlayer.getAudioTrackSessionId());
                short eqPresetIndex = Short.parseShort(Preferences.getStringSetting(R.string.pref_key_eq, "-1"));
                if (eqPresetIndex != -1) {
                    mEqualizer.usePreset(eqPresetIndex);
                    mEqualizer.setEnabled(true);
                } else {
                    mEqualizer.setEnabled(false);
                }
            } catch (Exception e) {
                Log.e(e.getClass().getName(), e.getMessage());
                if (!preparing && mListener != null) {
                    mListener.onError(MediaPlayer.this, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        }
    }

    // Sets the data source (file-path or URL) to use
    public void setDataSource(String url, Playable playable) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.reset();
            mFfmpegMediaPlayer.release();
            mFfmpegMediaPlayer = null;
        }
        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.reset();
            mNativeMediaPlayer.setOnPreparedListener(null);
            mNativeMediaPlayer.setOnCompletionListener(null);
            mNativeMediaPlayer.setOnErrorListener(null);
            mNativeMediaPlayer.setOnInfoListener(null);
            mNativeMediaPlayer.setOnBufferingUpdateListener(null);
            mNativeMediaPlayer.setOnSeekCompleteListener(null);
            mNativeMediaPlayer.release();
            mNativeMediaPlayer = null;
        }

        // The client is fetched before releasing the old Chromecast player because that release
        // needs it.
        GoogleApiClient client = ChromecastManager.getInstance().getGoogleApiClient();

        if (mChromecastMediaPlayer != null) {
            mChromecastMediaPlayer.release(client);
            mChromecastMediaPlayer = null;
        }

        if (mEqualizer != null) {
            mEqualizer.setEnabled(false);
            mEqualizer.release();
            mEqualizer = null;
        }

        // Backend choice: a non-null Google API client sends playback to Chromecast; otherwise
        // seekable playables use the platform player and the rest go to FFmpeg. For example, with
        // no client and a playable whose isSeekable returns false, the FFmpeg branch runs. When
        // the client is null, playable is dereferenced and must be non-null.
        if (client != null) {
            mChromecastMediaPlayer = new ChromecastMediaPlayer();
            // Cast events reach mListener through mChromecastMediaPlayerListener; no equalizer is
            // created on this path.
            mChromecastMediaPlayer.setMediaListener(mChromecastMediaPlayerListener);
            mChromecastMediaPlayer.setDataSource(client, url, playable);
        } else if (playable.isSeekable()) {
            mNativeMediaPlayer = new android.media.MediaPlayer();
            mNativeMediaPlayer.reset();
            mNativeMediaPlayer.setOnPreparedListener(mNativeOnPreparedListener);
            mNativeMediaPlayer.setOnErrorListener(mNativeOnErrorListener);
            mNativeMediaPlayer.setOnInfoListener(mNativeOnInfoListener);
            mNativeMediaPlayer.setOnBufferingUpdateListener(mNativeOnBufferingUpdateListener);
            mNativeMediaPlayer.setOnSeekCompleteListener(mNativeOnSeekCompleteListener);
            try {
                // The URL constructor rejects strings it cannot parse with MalformedURLException,
                // an IOException, which the first catch below logs.
                URL urlObj = new URL(url);

                // Rebuilding through URI escapes characters not allowed in a URL
                URI uri = new URI(urlObj.getProtocol(), urlObj.getUserInfo(), urlObj.getHost(),
                        urlObj.getPort(), urlObj.getPath(), urlObj.getQuery(), urlObj.getRef());

                mNativeMediaPlayer.setDataSource(uri.toURL().toString());
                mNativeMediaPlayer.prepareAsync();
                mEqualizer = new Equalizer(0, mNativeMediaPlayer.getAudioSessionId());
                short eqPresetIndex = Short.parseShort(Preferences.getStringSetting(R.string.pref_key_eq, "-1"));
                if (eqPresetIndex != -1) {
                    mEqualizer.usePreset(eqPresetIndex);
                    mEqualizer.setEnabled(true);
                } else {
                    mEqualizer.setEnabled(false);
                }
            } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException | URISyntaxException e) {
                Log.e(e.getClass().getName(), e.getMessage());
            } catch (RuntimeException e) {
                Log.e(e.getClass().getName(), e.getMessage());
            }
        } else {
            // FFmpeg receives the url string as given, without the URI re-escaping used for the
            // platform player; failures are only logged here as well.
            mFfmpegMediaPlayer = new FFmpegMediaPlayer();
            mFfmpegMediaPlayer.reset();
            mFfmpegMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mFfmpegMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mFfmpegMediaPlayer.setOnErrorListener(mOnErrorListener);
            mFfmpegMediaPlayer.setOnInfoListener(mOnInfoListener);
            mFfmpegMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
            mFfmpegMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
            try {
                mFfmpegMediaPlayer.setDataSource(url);
                mFfmpegMediaPlayer.prepareAsync();
                mEqualizer = new Equalizer(0, mFfmpegMediaPlayer.getAudioTrackSessionId());
                short eqPresetIndex = Short.parseShort(Preferences.getStringSetting(R.string.pref_key_eq, "-1"));
                if (eqPresetIndex != -1) {
                    mEqualizer.usePreset(eqPresetIndex);
                    mEqualizer.setEnabled(true);
                } else {
                    mEqualizer.setEnabled(false);
                }
            } catch (Exception e) {
                Log.e(e.getClass().getName(), e.getMessage());
            }
        }
    }

    /**
     * Follows the stored-preference rule: -1 disables the equalizer, and any other value is
     * applied as a preset index and enables it. Does nothing while no equalizer exists, as during
     * Chromecast playback.
     */
    public void setEqualizerPreset(short preset) {
        if (mEqualizer != null) {
            if (preset != -1) {
                mEqualizer.usePreset(preset);
                mEqualizer.setEnabled(true);
            } else {
                mEqualizer.setEnabled(false);
            }
        }
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Applies the same volume to the left and right channels of each local player.
     */
    public void setVolume(float volume) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.setVolume(volume, volume);
        }
        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Starts each existing backend. setDataSource only begins asynchronous preparation, so this
     * call belongs after onPrepared has been delivered.
     */
    public void start() {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.start();
        }
        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.start();
        }
        if (mChromecastMediaPlayer != null) {
            GoogleApiClient client = ChromecastManager.getInstance().getGoogleApiClient();

            mChromecastMediaPlayer.start(client);
        }
    }

    /**
     * Local players are reset, which returns them to the idle state, while the cast player gets a
     * stop through the current client. mInitialized is cleared only when at least one backend
     * exists.
     */
    public void stop() {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.reset();
            mInitialized = false;
        }
        if (mNativeMediaPlayer != null) {
            mNativeMediaPlayer.reset();
            mInitialized = false;
        }
        if (mChromecastMediaPlayer != null) {
            GoogleApiClient client = ChromecastManager.getInstance().getGoogleApiClient();

            mChromecastMediaPlayer.stop(client);
            mInitialized = false;
        }
    }

    /**
     * These adapters bridge each backend's listener type to MediaPlayerListener. Each prepared
     * adapter sets mInitialized before notifying, so isInitialized already returns true inside
     * onPrepared.
     */
    private FFmpegMediaPlayer.OnPreparedListener mOnPreparedListener = new FFmpegMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(FFmpegMediaPlayer mp) {
            mInitialized = true;
            if (mListener != null) {
                mListener.onPrepared(MediaPlayer.this);
            }
        }
    };

    private FFmpegMediaPlayer.OnCompletionListener mOnCompletionListener = new FFmpegMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(FFmpegMediaPlayer mp) {
            if (mListener != null) {
                mListener.onCompletion(MediaPlayer.this);
            }
        }
    };

    private FFmpegMediaPlayer.OnErrorListener mOnErrorListener = new FFmpegMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onError(MediaPlayer.this, what, extra);
            }
            return false;
        }
    };

    private FFmpegMediaPlayer.OnInfoListener mOnInfoListener = new FFmpegMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(FFmpegMediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onInfo(MediaPlayer.this, what, extra);
            }
            return false;
        }
    };

    private FFmpegMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new FFmpegMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(FFmpegMediaPlayer mp, int percent) {
            if (mListener != null) {
                mListener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        }
    };

    private FFmpegMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new FFmpegMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(FFmpegMediaPlayer mp) {
            if (mListener != null) {
                mListener.onSeekComplete(MediaPlayer.this);
            }
        }
    };

    private android.media.MediaPlayer.OnPreparedListener mNativeOnPreparedListener = new android.media.MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(android.media.MediaPlayer mp) {
            // Completion forwarding is attached only now that preparation has succeeded, matching
            // the native setup in setDataSource.
            mNativeMediaPlayer.setOnCompletionListener(mNativeOnCompletionListener);
            mInitialized = true;
            if (mListener != null) {
                mListener.onPrepared(MediaPlayer.this);
            }
        }
    };

    private android.media.MediaPlayer.OnCompletionListener mNativeOnCompletionListener = new android.media.MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(android.media.MediaPlayer mp) {
            if (mListener != null) {
                mListener.onCompletion(MediaPlayer.this);
            }
        }
    };

    private android.media.MediaPlayer.OnErrorListener mNativeOnErrorListener = new android.media.MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onError(MediaPlayer.this, what, extra);
            }
            // Returning false leaves the error unhandled, so the platform player then calls its
            // OnCompletionListener if one is attached. After preparation this means mListener gets
            // onCompletion right after onError.
            return false;
        }
    };

    private android.media.MediaPlayer.OnInfoListener mNativeOnInfoListener = new android.media.MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onInfo(MediaPlayer.this, what, extra);
            }
            return false;
        }
    };

    private android.media.MediaPlayer.OnBufferingUpdateListener mNativeOnBufferingUpdateListener = new android.media.MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
            if (mListener != null) {
                mListener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        }
    };

    private android.media.MediaPlayer.OnSeekCompleteListener mNativeOnSeekCompleteListener = new android.media.MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(android.media.MediaPlayer mp) {
            if (mListener != null) {
                mListener.onSeekComplete(MediaPlayer.this);
            }
        }
    };

    /**
     * Cast events are forwarded the same way as the local players' events; only onPrepared changes
     * state, by setting mInitialized.
     */
    private ChromecastMediaPlayer.MediaPlayerListener mChromecastMediaPlayerListener = new ChromecastMediaPlayer.MediaPlayerListener() {
        @Override
        public void onBufferingUpdate(ChromecastMediaPlayer mp, int percent) {
            if (mListener != null) {
                mListener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        }

        @Override
        public void onCompletion(ChromecastMediaPlayer mp) {
            if (mListener != null) {
                mListener.onCompletion(MediaPlayer.this);
            }
        }

        @Override
        public void onError(ChromecastMediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onError(MediaPlayer.this, what, extra);
            }
        }

        @Override
        public void onInfo(ChromecastMediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onInfo(MediaPlayer.this, what, extra);
            }
        }

        @Override
        public void onPrepared(ChromecastMediaPlayer mp) {
            mInitialized = true;
            if (mListener != null) {
                mListener.onPrepared(MediaPlayer.this);
            }
        }

        @Override
        public void onSeekComplete(ChromecastMediaPlayer mp) {
            if (mListener != null) {
                mListener.onSeekComplete(MediaPlayer.this);
            }
        }
    };
}

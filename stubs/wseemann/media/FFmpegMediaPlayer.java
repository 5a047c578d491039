// Stand-in for the FFmpegMediaPlayer native decoder (not served): it opens the URL, reports
// prepared when the server answers with audio (else an error), and after start() reads the stream
// and passes on each new ICY StreamTitle. It decodes nothing and plays no sound.
package wseemann.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * prepareAsync starts a new session: a file descriptor is only checked for validity, while a URL
 * is read on a worker thread that waits in awaitPlaying until start and then parses ICY blocks.
 * Every event goes through post to the main looper and is dropped once reset or an error replaces
 * the session.
 */
public class FFmpegMediaPlayer {
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    private static final int MAX_REDIRECTS = 5;
    private static final int TIMEOUT_MS = 15000;

    public interface OnPreparedListener {
        void onPrepared(FFmpegMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(FFmpegMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(FFmpegMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(FFmpegMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(FFmpegMediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(FFmpegMediaPlayer mp);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;

    private String mUrl;
    private FileDescriptor mFd;
    private int mAudioSessionId;
    // Each prepareAsync gets a new session; reset() drops it, so a stale reader stops and its
    // callbacks are not delivered.
    private volatile Object mSession;
    private volatile HttpURLConnection mConnection;
    private volatile boolean mPrepared;
    private volatile boolean mPlaying;
    private volatile String mIcyMetadata;
    private long mPositionMs;
    private long mStartedAt;

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * In this stub the buffering listener is not kept, so buffering updates are never reported.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setDataSource(String path) throws IOException {
        mUrl = path;
        mFd = null;
    }

    /** No restream server runs here, so getServerAddress() stays null. */
    public void setDataSource(String path, boolean restream) throws IOException {
        setDataSource(path);
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mFd = fd;
        mUrl = null;
    }

    public String getServerAddress() {
        return null;
    }

    public void prepareAsync() {
        final Object session = new Object();
        mSession = session;
        if (mFd != null) {
            // Nothing is read from the descriptor: a valid one is reported prepared and an invalid
            // one as an error.
            if (mFd.valid()) {
                post(session, Event.PREPARED);
            } else {
                post(session, Event.ERROR);
            }
            return;
        }
        final String url = mUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(session, url);
            }
        }, "FFmpegMediaPlayer").start();
    }

    public synchronized void start() {
        if (mPrepared && !mPlaying) {
            mPlaying = true;
            mStartedAt = SystemClock.elapsedRealtime();
            notifyAll();
        }
    }

    public synchronized void pause() {
        if (mPlaying) {
            mPositionMs = getCurrentPosition();
            mPlaying = false;
        }
    }

    public synchronized void seekTo(int msec) {
        // Seeking only moves the position clock here, and the stream is not skipped. Completion is
        // reported only while a session exists.
        mPositionMs = msec;
        mStartedAt = SystemClock.elapsedRealtime();
        post(mSession, Event.SEEK_COMPLETE);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public synchronized int getCurrentPosition() {
        // Position is counted by the clock, not by audio played: paused at 5000 ms, then playing
        // for 2000 ms more, gives 7000.
        return (int) (mPlaying ? mPositionMs + SystemClock.elapsedRealtime() - mStartedAt : mPositionMs);
    }

    /** A live stream has no duration. */
    public int getDuration() {
        return 0;
    }

    public String getIcyMetadata() {
        return mIcyMetadata;
    }

    /**
     * Volume is ignored in this stub.
     */
    public void setVolume(float leftVolume, float rightVolume) {
    }

    public int getAudioSessionId() {
        return mAudioSessionId;
    }

    public int getAudioTrackSessionId() {
        return mAudioSessionId;
    }

    public void setAudioSessionId(int sessionId) {
        mAudioSessionId = sessionId;
    }

    public synchronized void reset() {
        mSession = null;
        mPrepared = false;
        mPlaying = false;
        mPositionMs = 0;
        mIcyMetadata = null;
        final HttpURLConnection connection = mConnection;
        mConnection = null;
        if (connection != null) {
            // Closing the socket may block, so it is not done on the caller's (main) thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            }).start();
        }
        notifyAll();
    }

    public void release() {
        reset();
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnSeekCompleteListener = null;
    }

    private void read(Object session, String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            mConnection = connection;
            String type = connection.getContentType();
            if (session != mSession) {
                return;
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null
                    || !type.regionMatches(true, 0, "audio/", 0, 6)) {
                post(session, Event.ERROR);
                return;
            }
            post(session, Event.PREPARED);

            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            DataInputStream in = new DataInputStream(connection.getInputStream());
            byte[] audio = new byte[metaInt > 0 ? metaInt : 8192];
            while (awaitPlaying(session)) {
                if (metaInt <= 0) {
                    if (in.read(audio) < 0) {
                        throw new EOFException();
                    }
                    continue;
                }
                in.readFully(audio);
                byte[] meta = new byte[in.readUnsignedByte() * 16];
                in.readFully(meta);
                String title = streamTitle(new String(meta, StandardCharsets.UTF_8));
                if (title != null && !title.equals(mIcyMetadata) && session == mSession) {
                    mIcyMetadata = title;
                    post(session, Event.METADATA);
                }
            }
        } catch (EOFException e) {
            post(session, Event.COMPLETED);
        } catch (IOException | RuntimeException e) {
            post(session, Event.ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        URL current = new URL(url);
        for (int i = 0; ; i++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Redirects are followed here, as they may cross from http to https.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Icy-MetaData", "1");
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 != 3 || location == null || i == MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            current = new URL(current, location);
        }
    }

    /** Waits while prepared but not playing; false once this session has been reset. */
    private synchronized boolean awaitPlaying(Object session) {
        while (session == mSession && !mPlaying) {
            try {
                wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        return session == mSession;
    }

    /** The title in "StreamTitle='...';", or null when the block carries none. */
    private static String streamTitle(String meta) {
        int start = meta.indexOf("StreamTitle='");
        if (start < 0) {
            return null;
        }
        start += "StreamTitle='".length();
        int end = meta.indexOf("';", start);
        if (end < 0) {
            end = meta.lastIndexOf('\'');
        }
        return end >= start ? meta.substring(start, end) : null;
    }

    private enum Event { PREPARED, ERROR, COMPLETED, METADATA, SEEK_COMPLETE }

    private void post(final Object session, final Event event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session == null || session != mSession) {
                    return;
                }
                switch (event) {
                    case PREPARED:
                        mPrepared = true;
                        if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(FFmpegMediaPlayer.this);
                        break;
                    case ERROR:
                        mSession = null;
                        mPlaying = false;
                        if (mOnErrorListener != null) mOnErrorListener.onError(FFmpegMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                        break;
                    case COMPLETED:
                        mPlaying = false;
                        if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(FFmpegMediaPlayer.this);
                        break;
                    case METADATA:
                        if (mOnInfoListener != null) mOnInfoListener.onInfo(FFmpegMediaPlayer.this, MEDIA_INFO_METADATA_UPDATE, 0);
                        break;
                    case SEEK_COMPLETE:
                        if (mOnSeekCompleteListener != null) mOnSeekCompleteListener.onSeekComplete(FFmpegMediaPlayer.this);
                        break;
                }
            }
        });
    }
}

/*
 * A lazily created singleton that finds cast routes through MediaRouter, connects to the selected
 * device with a GoogleApiClient carrying the Cast API, launches the receiver app named by the
 * chromecast_app_id string, and sends text messages over a custom metadata channel. Control runs
 * from onResume, which registers the router callback, to onRouteSelected, which builds and
 * connects the client, to onConnected, which launches the app and registers the channel. Route
 * unselection, app disconnection, connection failure and a failed launch all end in teardown,
 * which resets the shared session fields. Volume key presses are redirected to the receiver's
 * volume.
 */
package com.garlano.ituner.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class ChromecastManager {

    private static final String TAG = ChromecastManager.class.getSimpleName();

    /**
     * Step for the receiver volume, which the Cast API expresses as a fraction from 0.0 to 1.0.
     */
    private static final double VOLUME_INCREMENT = 0.1;

    private static ChromecastManager sInstance;

    /**
     * Number of onResume calls not yet matched by onPause; the router callback is removed when it
     * falls back to zero.
     */
    private int mStartedCount = 0;

    private MediaRouter mMediaRouter;

    private MediaRouteSelector mMediaRouteSelector;

    /**
     * Device of the selected route, read from the route extras; null when no route is selected and
     * after teardown.
     */
    private CastDevice mCastDevice;

    /**
     * A new client is created on each route selection in launchReceiver and cleared in teardown;
     * sendMetadataMessage and the key handler act on whatever client is held here.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Set only after a successful launch result; teardown uses it to decide whether to stop the
     * receiver app and remove the channel callbacks.
     */
    private boolean mApplicationStarted;

    /**
     * Set on suspension so the next onConnected resumes the existing session instead of launching
     * the receiver again.
     */
    private boolean mWaitingForReconnect;

    /**
     * Session id from the launch result, passed to stopApplication during teardown.
     */
    private String mSessionId;

    /**
     * Created after a successful launch; while it is null, metadata messages are dropped without
     * sending.
     */
    private ChromecastMetadataChannel mMetadataChannel;

    private ChromecastManager() {
    }

    /**
     * The first call creates and initializes the instance; later calls return that same object.
     */
    public static ChromecastManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChromecastManager();
            sInstance.init();
        }
        return sInstance;
    }

    /**
     * The selector limits discovery to devices able to run the receiver whose id comes from the
     * chromecast_app_id resource.
     */
    private void init() {
        Context context = MyApplication.getInstance().getApplicationContext();

        mMediaRouter = MediaRouter.getInstance(context);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(context.getString(R.string.chromecast_app_id)))
                .build();
    }

    /**
     * The client is bound to mCastDevice, so that field must be set first; connect is asynchronous
     * and its outcome arrives in mConnectionCallbacks or mOnConnectionFailedListener.
     */
    private void launchReceiver() {
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mCastDevice, mCastListener)
                .setVerboseLoggingEnabled(true);

        // Create GoogleApiClient
        mGoogleApiClient = new GoogleApiClient.Builder(MyApplication.getInstance().getApplicationContext())
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mOnConnectionFailedListener)
                .build();

        mGoogleApiClient.connect();
    }

    /**
     * Broadcast after a successful launch and after a route is unselected, so other components can
     * refresh their cast state.
     */
    private void notifyRouteSelectionChanged() {
        EventsHelper.sendEvent(MyApplication.getInstance().getApplicationContext(), "com.garlano.mytuner.events.CHROMECAST_ROUTE_SELECTION_CHANGED");
    }

    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteSelected(router, info);
            // The route extras carry the CastDevice, and a fresh client is then built for it.
            mCastDevice = CastDevice.getFromBundle(info.getExtras());
            launchReceiver();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteUnselected(router, info);
            mCastDevice = null;
            // Teardown runs before the event, so listeners already see the session fields cleared.
            teardown();
            notifyRouteSelectionChanged();
        }
    };

    /**
     * Nothing is sent unless both a client and a channel exist, and failures are only logged, so
     * callers get no signal that a message was lost.
     */
    private void sendMetadataMessage(String msg) {
        if (mGoogleApiClient != null && mMetadataChannel != null) {
            try {
                Cast.CastApi.sendMessage(mGoogleApiClient, mMetadataChannel.getNamespace(), msg)
                        .setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status result) {
                                        if (!result.isSuccess()) {
                                            Log.e(TAG, "Sending message failed");
                                        } else {
                                            Log.e(TAG, "Sending message success");
                                        }
                                    }
                                });
            } catch (Exception e) {
                Log.e(TAG, "Exception while sending message", e);
            }
        }
    }

    /**
     * The receiver app is stopped and the channel unregistered only if the app was started and the
     * client is connected or connecting; the client is then disconnected. Device, reconnect flag
     * and session id are cleared whatever the state, so repeated calls, such as from both
     * onRouteUnselected and onApplicationDisconnected, are harmless.
     */
    private void teardown() {
        Log.d(TAG, "teardown");
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                if (mApplicationStarted) {
                    try {
                        Cast.CastApi.stopApplication(mGoogleApiClient, mSessionId);
                        if (mMetadataChannel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(
                                    mGoogleApiClient,
                                    mMetadataChannel.getNamespace());
                            mMetadataChannel = null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while removing channel", e);
                    }
                }
                // Disconnecting comes after stopApplication and callback removal because both of
                // those calls need the live client.
                mGoogleApiClient.disconnect();
                mApplicationStarted = false;
            }
            mGoogleApiClient = null;
        }
        mCastDevice = null;
        mWaitingForReconnect = false;
        mSessionId = null;
    }

    /**
     * Receiver-side events: a disconnected app tears the session down, while status and volume
     * changes are only logged when connected.
     */
    private Cast.Listener mCastListener = new Cast.Listener() {

        @Override
        public void onApplicationDisconnected(int statusCode) {
            teardown();
        }

        @Override
        public void onApplicationStatusChanged() {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Log.d(TAG, "onApplicationStatusChanged: "
                        + Cast.CastApi.getApplicationStatus(mGoogleApiClient));
            }
        }

        @Override
        public void onVolumeChanged() {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Log.d(TAG, "onVolumeChanged: " + Cast.CastApi.getVolume(mGoogleApiClient));
            }
        }
    };

    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle connectionHint) {
            // After a suspension the reconnect keeps the running session, so the receiver is not
            // launched a second time.
            if (mWaitingForReconnect) {
                mWaitingForReconnect = false;
            } else {
                // Launch the receiver app
                try {
                    String chromecastAppId = MyApplication.getInstance().getString(R.string.chromecast_app_id);
                    Cast.CastApi.launchApplication(mGoogleApiClient, chromecastAppId)
                            .setResultCallback(
                                    new ResultCallback<Cast.ApplicationConnectionResult>() {

                                        @Override
                                        public void onResult(
                                                Cast.ApplicationConnectionResult result) {
                                            // On success the session is recorded and listeners are
                                            // notified, then the metadata channel is created and
                                            // registered for its namespace; a failed launch ends
                                            // the whole connection through teardown.
                                            if (result.getStatus().isSuccess()) {
                                                mSessionId = result.getSessionId();
                                                mApplicationStarted = true;
                                                notifyRouteSelectionChanged();

                                                // Create the custom message
                                                // channel
                                                mMetadataChannel = new ChromecastMetadataChannel();
                                                try {
                                                    Cast.CastApi.setMessageReceivedCallbacks(
                                                            mGoogleApiClient,
                                                            mMetadataChannel.getNamespace(),
                                                            mMetadataChannel);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            } else {
                                                teardown();
                                            }
                                        }
                                    });
                } catch (Exception e) {
                    Log.e(TAG, "Failed to launch application", e);
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Only flags the suspension; the client is kept so that onConnected can resume the
            // session.
            mWaitingForReconnect = true;
        }
    };

    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // A failed connect leaves no session worth keeping, so every session field is reset.
            teardown();
        }
    };

    /**
     * Both volume keys, on press and release alike, return true so the phone's own volume stays
     * unchanged; if a Cast call throws, the break skips the flag and false lets the event pass on.
     * Other keys return false.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        int action = event.getAction();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    try {
                        double delta = -VOLUME_INCREMENT;
                        double vol = Cast.CastApi.getVolume(mGoogleApiClient);
                        // Example: at 0.05 the step gives -0.05, clamped to 0.0; at 0.0 no call is
                        // made.
                        if (vol > 0.0) {
                            Cast.CastApi.setVolume(mGoogleApiClient, Math.max(vol + delta, 0.0));
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    try {
                        double volUP = Cast.CastApi.getVolume(mGoogleApiClient);
                        // Example: 0.95 becomes min(1.05, 1.0) = 1.0; at full volume no call is
                        // made.
                        if (volUP < 1.0) {
                            Cast.CastApi.setVolume(mGoogleApiClient, Math.min(volUP + 0.1, 1.0));
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                handled = true;
                break;
            default: {
            }
            break;
        }
        return handled;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mMediaRouteSelector;
    }

    public void onPause() {
        // Discovery continues while any screen that called onResume has not yet paused.
        mStartedCount--;
        if (mStartedCount == 0) {//if the app is no longer visible
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

    public void onResume() {
        // Each call must be balanced by one onPause, or the counter never returns to zero and the
        // callback stays registered.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        mStartedCount++;
    }

    public void sendMetadataTitle(String title) {
        // A null title is sent as the bare "title:" prefix.
        if (title == null) {
            title = "";
        }
        sendMetadataMessage("title:" + title);
    }

    public void sendMetadataImageUrl(String imageUrl) {
        // No null check here; a null URL becomes the text "image:null" through string
        // concatenation.
        sendMetadataMessage("image:" + imageUrl);
    }
}

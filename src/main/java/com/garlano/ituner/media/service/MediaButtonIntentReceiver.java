/*
 * Turns media-button broadcasts into commands on the running MediaService. The play, pause and
 * stop keys switch between stopping playback and replaying the current playable. The next and
 * previous keys open the neighbouring playable found through the database session. When there is
 * no neighbour, they broadcast a car-play event instead. Broadcasts that arrive with no service
 * instance or no key event are logged and dropped.
 */
package com.garlano.ituner.media.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        MediaService service = MediaService.sService;
        if (service == null) {
            Log.e(getClass().getName(), "MediaButtonIntentReceiver service == null");
            return;
        }

        String intentAction = intent.getAction();
        if (!intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
            return;
        }

        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            Log.e(getClass().getName(), "MediaButtonIntentReceiver event == null");
            return;
        }

        final int keyCode = event.getKeyCode();
        final int action = event.getAction();

        // Only key-down events act, so one press is handled once and not again on key-up.
        if (action == KeyEvent.ACTION_DOWN) {
            Log.e(getClass().getName(), "MediaButtonIntentReceiver event keycode: " + keyCode);

            // All five play and stop style keys share one branch, so even a dedicated STOP key
            // starts playback when the service is not playing.
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (service.isPlaying()) {
                        service.stop(false, "BLUETOOTH");
                    } else {
                        service.playCurrentPlayable("BLUETOOTH");
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:

                    // Without a current playable, nextPlayable stays null and the CAR_PLAY_NEXT
                    // event is sent instead.
                    Playable currentPlayable = service.getCurrentPlayable();
                    Playable nextPlayable = null;
                    if (currentPlayable != null) {
                        nextPlayable = currentPlayable.getNextPlayable(MyApplication.getInstance().getDaoSession());
                    }

                    if(nextPlayable != null) {
                        service.open(nextPlayable, "BLUETOOTH");
                    } else {
                        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.CAR_PLAY_NEXT");
                    }

                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    // This reuses the currentPlayable variable declared in the NEXT case, since
                    // all cases of a switch share one scope.
                    currentPlayable = service.getCurrentPlayable();
                    Playable previousPlayable = null;
                    if (currentPlayable != null) {
                        previousPlayable = currentPlayable.getPreviousPlayable(MyApplication.getInstance().getDaoSession());
                    }

                    if(previousPlayable != null) {
                        service.open(previousPlayable, "BLUETOOTH");
                    } else {
                        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.CAR_PLAY_PREV");
                    }

                    break;
            }
        }
    }

}

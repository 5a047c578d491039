/*
 * Builds intents addressed to MediaService that carry a command name in the NOTIFICATION_COMMAND
 * extra, plus optional arguments such as the cause under EXTRA_FROM or a radio id. The
 * getIntentFor methods return intents for callers to deliver themselves. The issue methods deliver
 * the command at once through sendCommand, which starts the service from a new background thread.
 * startService starts the service with no command attached.
 */
package com.garlano.ituner.media.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MediaServiceCommandHelper {

    public static Intent getIntentForCloseCommand(Context context) {
        return getIntentForCommand(context, "CLOSE", null);
    }

    public static Intent getIntentForPlayStopCommand(Context context, String cause) {
        Bundle arguments = new Bundle();
        arguments.putString("EXTRA_FROM", cause);

        return getIntentForCommand(context, "PLAY_STOP", arguments);
    }

    public static void issueAlarmCommand(final Context context) {
        sendCommand(context, "ALARM", null);
    }

    public static void issueOpenLastRadioCommand(final Context context) {
        sendCommand(context, "OPEN_LAST_RADIO", null);
    }

    public static void issuePlayCommand(final Context context, String cause) {
        Bundle arguments = new Bundle();
        arguments.putString("EXTRA_FROM", cause);
        sendCommand(context, "PLAY", arguments);
    }

    public static void issuePlayNextCommand(final Context context) {
        sendCommand(context, "PLAY_NEXT", null);
    }

    public static void issuePlayStopCommand(final Context context, String cause) {
        Bundle arguments = new Bundle();
        arguments.putString("EXTRA_FROM", cause);
        sendCommand(context, "PLAY_STOP", arguments);
    }

    /**
     * The radio id travels as a long under intent_radio_id, not under EXTRA_FROM like the
     * cause-carrying commands.
     */
    public static void issueStartRadioFromIntentCommand(final Context context, final long radioId) {
        Bundle arguments = new Bundle();
        arguments.putLong("intent_radio_id", radioId);
        sendCommand(context, "INTENT_RADIO", arguments);
    }

    public static void issueStopCommand(final Context context, String cause) {
        Bundle arguments = new Bundle();
        arguments.putString("EXTRA_FROM", cause);
        sendCommand(context, "STOP", arguments);
    }

    public static void issueToggleFavoriteCommand(final Context context) {
        sendCommand(context, "FAVORITE", null);
    }

    public static void startService(final Context context) {
        Intent i = new Intent(context, MediaService.class);
        context.startService(i);
    }

    private static Intent getIntentForCommand(Context context, String command, Bundle arguments) {
        Intent i = new Intent(context, MediaService.class);
        // The action marks the intent as a command. The command name travels in the extra of the
        // same name, and any arguments are merged beside it as top-level extras.
        i.setAction("NOTIFICATION_COMMAND");
        i.putExtra("NOTIFICATION_COMMAND", command);
        if (arguments != null)
            i.putExtras(arguments);
        return i;
    }

    private static void sendCommand(final Context context, final String command, final Bundle arguments) {
        // A null context, or a null or empty command, is ignored without starting a thread.
        if(context != null && command != null && !command.isEmpty()) {
            // Each call spawns its own thread, so two commands issued back to back can reach
            // startService in either order.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent i = getIntentForCommand(context, command, arguments);
                    context.startService(i);
                }
            });
            thread.start();
        }
    }

}

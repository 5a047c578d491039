package com.garlano.ituner.ad;

import com.garlano.standin.StandinServer;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the ad tests share: the networks a wrapper tried, read from its log, and leaving the screen.
 */
public final class AdsTestHost {

    private AdsTestHost() {
    }

    /** The networks a wrapper (log tag) started loading, in order. */
    public static List<String> tried(String tag) {
        List<String> engines = new ArrayList<>();
        Pattern loading = Pattern.compile("Loading \\w+ for \"(\\w+)\"");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            Matcher m = loading.matcher(item.msg);
            if (m.matches()) {
                engines.add(m.group(1));
            }
        }
        return engines;
    }

    /** Closes the screen (the ad wrappers stop) and stops the server. */
    public static void leave(ActivityController<?> screen) {
        try {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        } finally {
            StandinServer.stop();
        }
    }
}

package com.garlano.ituner.ad;

import com.garlano.standin.StandinServer;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the ad tests share: the networks a wrapper tried, read from its log, and leaving the screen
 * so that no Audience Network request of one test is still running when the next one starts (it
 * would bind the advertising-id service there before the host has declared it missing).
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

    /** Closes the screen (the ad wrappers stop), waits for Audience Network's threads, stops the server. */
    public static void leave(ActivityController<?> screen) throws InterruptedException {
        try {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        } finally {
            for (int i = 0; i < 200 && audienceNetworkBusy(); i++) {
                Thread.sleep(100);
            }
            StandinServer.stop();
        }
    }

    private static boolean audienceNetworkBusy() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("com.facebook.ads.")) {
                    return true;
                }
            }
        }
        return false;
    }
}

package com.garlano.ituner.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.content.res.AppCompatResources;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Onboarding shown on the first launch: 0 asks for the location only, 2 shows the country list.
     * This build shows the country list.
     */
    private static final int ONBOARDING_BEHAVIOR = 2;

    private static final HashMap<Context, ServiceConnection> sConnectionMap = new HashMap<>();

    /**
     * Type name of the last network seen by getNetworkChangedMessage: null before the first call,
     * "" while disconnected.
     */
    private static String sLastNetworkType;

    public static class ServiceToken {
        final ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    public interface SnackbarCallback {
        void onActionClicked(Snackbar snackbar);

        void onDismissed(Snackbar snackbar);
    }

    /*
     * Media service
     */

    public static ServiceToken bindToService(Context context) {
        return bindToService(context, null);
    }

    /**
     * Starts MediaService and binds to it, so it outlives the binding while it plays. The callback,
     * which may be null, is told of the connection. Returns null when the bind fails.
     */
    public static ServiceToken bindToService(Context context, final ServiceConnection callback) {
        ContextWrapper wrapper = new ContextWrapper(context);
        wrapper.startService(new Intent(wrapper, MediaService.class));
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (callback != null) callback.onServiceConnected(name, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (callback != null) callback.onServiceDisconnected(name);
            }
        };
        if (wrapper.bindService(new Intent(wrapper, MediaService.class), connection, 0)) {
            sConnectionMap.put(wrapper, connection);
            return new ServiceToken(wrapper);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ServiceConnection connection = sConnectionMap.remove(token.mWrappedContext);
        if (connection != null) {
            token.mWrappedContext.unbindService(connection);
        }
    }

    /*
     * Network
     */

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * A message for a change of connectivity: the no-network text while disconnected, a connected
     * text when the network type changed since the last call, otherwise null.
     */
    public static String getNetworkChangedMessage(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        String previous = sLastNetworkType;
        if (info == null || !info.isConnected()) {
            sLastNetworkType = "";
            return context.getString(R.string.TRANS_NETWORK_DIALOG_TITLE);
        }
        sLastNetworkType = info.getTypeName();
        return previous != null && !previous.equals(sLastNetworkType) ? "Connected via " + sLastNetworkType : null;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /*
     * Messages
     */

    public static void showSnackbar(Activity activity, String message) {
        showSnackbar(activity, message, null, null, null);
    }

    /**
     * Shows a snackbar over the activity's content, with an action when both action and callback
     * are given, and the icon (may be null) before the text.
     */
    public static void showSnackbar(Activity activity, String message, String action, Integer iconRes, final SnackbarCallback callback) {
        View root = activity != null ? activity.findViewById(android.R.id.content) : null;
        if (root == null) {
            return;
        }
        final Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
        if (iconRes != null) {
            TextView text = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            if (text != null) {
                text.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(activity, iconRes), null, null, null);
                text.setCompoundDrawablePadding(dpToPx(activity, 8));
            }
        }
        if (callback != null) {
            if (action != null) {
                snackbar.setAction(action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onActionClicked(snackbar);
                    }
                });
            }
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar bar, int event) {
                    callback.onDismissed(bar);
                }
            });
        }
        snackbar.show();
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * May be called from any thread; the toast is shown on the main thread. A null context shows
     * nothing.
     */
    public static void showToast(final Context context, final String message, final int duration) {
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    /*
     * Dialogs
     */

    public static int getOnboardingBehavior() {
        return ONBOARDING_BEHAVIOR;
    }

    /**
     * Lists the countries; the one picked becomes the default country (Preferences sends
     * PREF_DEFAULT_COUNTRY_CHANGED). The onboarding list must be answered; elsewhere a pick
     * completes the location badge.
     */
    public static void showCountriesDialog(Context context, final boolean fromOnboarding) {
        final List<Country> countries = Country.getAll(MyApplication.getInstance().getDaoSession());
        if (context == null || countries == null || countries.isEmpty()) {
            return;
        }
        String current = Preferences.getDefaultCountryCode();
        CharSequence[] names = new CharSequence[countries.size()];
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getTitle(context);
            if (countries.get(i).getCode().equals(current)) checked = i;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.TRANS_PREF_DEFAULT_COUNTRY)
                .setCancelable(!fromOnboarding)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Preferences.setDefaultCountryCode(countries.get(which).getCode());
                        if (!fromOnboarding) {
                            BadgesHelpers.setTaskCompleted(R.string.badge_location);
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Lists "Off" and the device's equalizer presets, stored as PreferencesFragment stores them
     * ("-1" or the preset index), and tells MediaService of the change.
     */
    public static void showEqualizerDialog(final Context context) {
        final String[] names;
        try {
            Equalizer equalizer = new Equalizer(0, 1);
            names = new String[equalizer.getNumberOfPresets() + 1];
            for (short i = 0; i < names.length - 1; i++) {
                names[i + 1] = equalizer.getPresetName(i);
            }
            equalizer.release();
        } catch (RuntimeException e) {
            showToast(context, context.getString(R.string.TRANS_PLAYER_ERROR));
            return;
        }
        names[0] = "Off";
        int checked = Integer.parseInt(Preferences.getStringSetting(R.string.pref_key_eq, "-1")) + 1;
        new AlertDialog.Builder(context)
                .setTitle(R.string.TRANS_PREF_EQUALIZER)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Preferences.setStringSetting(R.string.pref_key_eq, String.valueOf(which - 1));
                        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED");
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /*
     * Store and sharing
     */

    /**
     * Starts the in-app purchase of the SKU when the app sells pro in-app; otherwise opens the pro
     * URL, when there is one.
     */
    public static void buyPro(Activity activity, String proUrl, String sku) {
        if (BillingManager.getInstance().shouldUseInApp()) {
            BillingManager.getInstance().purchaseInapp(sku);
        } else if (activity != null && proUrl != null && !proUrl.isEmpty()) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(proUrl)));
        }
    }

    /**
     * Searches the store for the song playing (or the stream's metadata when no song is known).
     */
    public static void buySong(Context context, MediaService service) {
        if (context == null || service == null) {
            return;
        }
        Music music = service.getCurrentMusic();
        if (music == null && service.getCurrentPlayable() instanceof Music) {
            music = (Music) service.getCurrentPlayable();
        }
        String query = music != null ? music.getName() + " " + music.getArtist() : service.getCurrentMetadataString();
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/search?c=music&q=" + Uri.encode(query.trim())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shares what is playing with the app's store link, and completes the share badge.
     */
    public static void share(Context context, MediaService service) {
        Playable playable = service != null ? service.getCurrentPlayable() : null;
        if (context == null || playable == null) {
            return;
        }
        String text = String.format("Listening to %s on %s: %s", playable.getTitle(context),
                context.getString(R.string.app_name), AppSettingsManager.getInstance().getAppUrl());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.TRANS_BADGE_SHARE_DESC));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
        BadgesHelpers.setTaskCompleted(R.string.badge_share);
    }

    /**
     * True when an AppTurbo app is installed: the app was got through its promotion.
     */
    public static boolean isAppturboUnlockable(Context context) {
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (info.packageName.startsWith("com.appturbo.")) {
                return true;
            }
        }
        return false;
    }

    /*
     * Formatting and units
     */

    /**
     * The weekday name for a java.util.Calendar day number (1 = Sunday).
     */
    public static String getWeekDayFromInt(int day) {
        return DateFormatSymbols.getInstance().getWeekdays()[day];
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String makeTimeString(Context context, long secs) {
        if (secs < 0) secs = 0;
        return secs < 3600
                ? String.format(Locale.US, "%d:%02d", secs / 60, secs % 60)
                : String.format(Locale.US, "%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static long getCurrentTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    /*
     * Diagnostics
     */

    /**
     * The last lines of this process's log, for crash reports; the error text when it can't be
     * read.
     */
    public static String getLogcatDump() {
        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-t", "300"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
        } catch (Exception e) {
            log.append(e);
        }
        return log.toString();
    }

    /**
     * Samsung devices, whose players fail more often: their errors carry the log to crash reports.
     */
    public static boolean isAffectedSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Reports to analytics when the hosts file blocks ad servers.
     */
    public static void reportAdblockerPresence() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(new File("/etc/hosts")));
            String line;
            boolean blocked = false;
            while (!blocked && (line = reader.readLine()) != null) {
                blocked = !line.trim().startsWith("#") && (line.contains("doubleclick") || line.contains("admob"));
            }
            reader.close();
            if (blocked) {
                AnalyticsManager.getInstance().reportEvent("ADBLOCKER", "DETECTED", "", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True in a test harness (store screenshots), where the catalogue must stay as seeded.
     */
    public static boolean isTakingScreenshots() {
        return ActivityManager.isRunningInTestHarness();
    }
}

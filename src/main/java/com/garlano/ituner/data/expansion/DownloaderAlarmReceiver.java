/*
 * Handles the download alarm's broadcast by asking DownloaderService to start if the expansion
 * download still needs to run, handing it a PendingIntent that opens this app's launch screen.
 */
package com.garlano.ituner.data.expansion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Woken by the downloader's alarm to resume an interrupted download; the notification opens the app.
 */
public class DownloaderAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // intent on each alarm.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            DownloaderService.startDownloadServiceIfRequired(context, pendingIntent, DownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // Only logged; the alarm then does nothing further.
            e.printStackTrace();
        }
    }
}

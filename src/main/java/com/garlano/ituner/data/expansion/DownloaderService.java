package com.garlano.ituner.data.expansion;

import android.os.Bundle;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;

/**
 * Downloads the offline songs' expansion file. The store's licensing key is the app's billing
 * public key from the manifest meta-data (empty when none is set).
 */
public class DownloaderService extends com.google.android.vending.expansion.downloader.impl.DownloaderService {

    private static final byte[] SALT = new byte[]{
            7, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84
    };

    @Override
    public String getPublicKey() {
        Bundle metadata = MyApplication.getInstance().getMetadataBundle();
        return metadata != null ? metadata.getString(getString(R.string.manifest_key_app_def_billing_public_key), "") : "";
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return DownloaderAlarmReceiver.class.getName();
    }
}

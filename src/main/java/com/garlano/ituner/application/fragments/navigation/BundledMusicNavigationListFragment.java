/*
 * Adds gating on the bundled song pack to the navigation list. On start it looks for songs in the
 * app assets or in a main expansion file of the configured size. If neither is found, it starts
 * the expansion downloader and shows an overlay with start and stop controls. Otherwise it hides
 * that overlay and asks for storage permission, showing a second overlay if that is denied. The
 * downloader stub is created once, connected on each start request and disconnected in onStop.
 * Progress and state come back through mDownloaderClient, and a purchase broadcast refreshes the
 * list adapter.
 */
package com.garlano.ituner.application.fragments.navigation;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.data.expansion.DownloaderService;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.IOException;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "MissingPermission"})
public class BundledMusicNavigationListFragment extends NavigationListFragment {

    private static final String TAG = BundledMusicNavigationListFragment.class.getSimpleName();

    // Separate request codes let onRequestPermissionsResult tell what prompted the dialog.
    // START_DOWNLOAD_REQUEST restarts the download once granted, and READ_STORAGE_REQUEST toggles
    // the read-permission overlay.
    private static final int READ_STORAGE_REQUEST = 2;
    private static final int START_DOWNLOAD_REQUEST = 1;

    private static final String DOWNLOADING_TEXT = "Downloading...";
    private static final String MISSING_TEXT = "You need to download the song pack";
    private static final String MISSING_PERMISSION = "You need to allow %s to access the storage";
    private View mOverlay;
    private View mOverlayRead;
    private TextView mMessage;
    private TextView mRetryMessage;
    // Null until onServiceConnected runs. stopDownload and the resume step in startDownload do
    // nothing while it is null.
    private IDownloaderService mRemoteService;
    // Created at most once, in startDownload. onStop disconnects it but keeps the reference, so
    // the next startDownload reconnects the same stub.
    private IStub mDownloaderClientStub;
    private Button mRetryButoon;
    private Button mStartButton;
    private Button mStopButton;
    private final IDownloaderClient mDownloaderClient = new IDownloaderClient() {
        @Override
        public void onDownloadProgress(final DownloadProgressInfo progress) {
            // The percent uses double division and is then truncated, while megabytes use integer
            // division. Example: 52428800 of 209715200 bytes gives "Downloading... 25% (50 MB /
            // 200 MB)". A zero total with zero progress gives NaN, which the int cast turns into
            // 0.
            final int percent = (int) ((double) progress.mOverallProgress / (double) progress.mOverallTotal * 100);

            final long currentMbProgress = progress.mOverallProgress / 1024 / 1024;
            final long totalMbProgress = progress.mOverallTotal / 1024 / 1024;

            Log.e(TAG, "DownloadProgressInfo() progress: " + percent);

            if (mMessage != null) {
                mMessage.setText(String.format(Locale.US, "%s %d%% (%d MB / %d MB)", DOWNLOADING_TEXT, percent, currentMbProgress, totalMbProgress));
            }
        }

        @Override
        public void onDownloadStateChanged(final int newState) {
            // State callbacks can arrive after the fragment has been removed; they are ignored
            // then.
            if (!isAdded()) {
                return;
            }

            Log.e(TAG, "onDownloadStateChanged() newState: " + newState);

            // Only STATE_COMPLETED hides the overlay. Connecting and downloading show the stop
            // button, and every other state shows the missing-pack text with the start button.
            if (newState == IDownloaderClient.STATE_COMPLETED) {
                mOverlay.setVisibility(View.GONE);
            } else { // If the download isnt completed
                mOverlay.setVisibility(View.VISIBLE);
                if (newState == STATE_CONNECTING || newState == STATE_DOWNLOADING) {
                    if (mMessage != null) {
                        mMessage.setText(DOWNLOADING_TEXT);
                    }
                    if (mStopButton != null) {
                        mStopButton.setVisibility(View.VISIBLE);
                    }
                    if (mStartButton != null) {
                        mStartButton.setVisibility(View.GONE);
                    }
                } else {

                    if (mMessage != null) {
                        mMessage.setText(MISSING_TEXT);
                    }
                    if (mStopButton != null) {
                        mStopButton.setVisibility(View.GONE);
                    }
                    if (mStartButton != null) {
                        mStartButton.setVisibility(View.VISIBLE);
                    }

                }
            }
        }

        @Override
        public void onServiceConnected(final Messenger m) {
            // Wraps the service's messenger in a proxy, then hands over the client stub's
            // messenger so the service reports progress and state to mDownloaderClient.
            mRemoteService = new DownloaderServiceMarshaller.Proxy(m);
            mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
        }
    };
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The ids are distinct, so at most one of these independent checks matches a click.
            if (v.getId() == R.id.btn_start) {
                startDownload();
            }
            if (v.getId() == R.id.btn_stop) {
                stopDownload();
            }
            if (v.getId() == R.id.btn_retry_permission) {
                requestPermission(READ_STORAGE_REQUEST);
            }
        }
    };
    private final BroadcastReceiver mInAppSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final android.content.Intent intent) {
            final String action = intent.getAction();
            // Only the purchase-success action is handled; the adapter is then told to redraw the
            // list rows.
            if (!"com.garlano.mytuner.events.IN_APP_SUCCESSFUL".equals(action)) {
                return;
            }

            // In-App purchase was completed,
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    public static BundledMusicNavigationListFragment newInstance(final NavigationEntity navigationEntity) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("ARGS_ENTITY", navigationEntity);

        final BundledMusicNavigationListFragment fragment = new BundledMusicNavigationListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Get the view
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Config views
        mOverlay = view.findViewById(R.id.overlay);
        // These views are looked up in the view built by the base class. Start, stop and retry get
        // the shared listener only if the layout contains them.
        mOverlayRead = view.findViewById(R.id.overlayread);
        mMessage = (TextView) view.findViewById(R.id.tv_message);
        mRetryMessage = (TextView) view.findViewById(R.id.read_permission_message);
        mRetryButoon = (Button) view.findViewById(R.id.btn_retry_permission);
        if (mRetryButoon != null) {
            mRetryButoon.setOnClickListener(mOnClickListener);
        }
        mStartButton = (Button) view.findViewById(R.id.btn_start);
        if (mStartButton != null) {
            mStartButton.setOnClickListener(mOnClickListener);
        }
        mStopButton = (Button) view.findViewById(R.id.btn_stop);
        if (mStopButton != null) {
            mStopButton.setOnClickListener(mOnClickListener);
        }

        return view;
    }

    private boolean hasMusicFiles() {
        try {
            // Songs shipped in the music assets folder are enough on their own. An empty folder or
            // an IOException falls through to the expansion check.
            final String[] files = MyApplication.getInstance().getAssets().list("music");
            if (files.length > 0) {
                return true;
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }

        // Check if the expansion file has been properly downloaded
        boolean hasExpansion;
        // The expected main expansion file name comes from the configured expansion version. The
        // file counts only if it exists with exactly the configured size, and a mismatched file is
        // not deleted.
        final AppSettingsManager settingsManager = AppSettingsManager.getInstance();

        // Build the expected file name
        final String expansionFileName = Helpers.getExpansionAPKFileName(getActivity(), true, settingsManager.getExpansionVersion());

        // Check if it exists
        hasExpansion = Helpers.doesFileExist(getActivity(), expansionFileName, settingsManager.getExpansionFilesize(), false);

        return hasExpansion;
    }

    // Both permissions are requested if either is missing. When both are already granted, nothing
    // is requested and no result callback follows.
    private void requestPermission(final int requestCode) {
        //Check Permission ( Runtime Permission )
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Request permissions
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    private void startDownload() {
        // The permission request is asynchronous, so the download setup below runs regardless. A
        // later grant under START_DOWNLOAD_REQUEST calls this method again, and the check then
        // finds the permission granted.
        requestPermission(START_DOWNLOAD_REQUEST);

        if (mDownloaderClientStub == null) {
            // Build an Intent to start this activity from the Notification
            final Intent notifierIntent = new Intent(getActivity(), getActivity().getClass());
            // The notification intent targets the hosting activity's class; CLEAR_TOP brings an
            // existing instance forward instead of stacking a new one.
            notifierIntent.setPackage(getActivity().getClass().getPackage().getName());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Build PendingIntent used to open this activity from Notification
            final PendingIntent pendingIntent = PendingIntent.getActivity(
                    getActivity(),
                    0, notifierIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Request to start the download
            int startResult;
            try {
                // NO_DOWNLOAD_REQUIRED means the expansion files are already in place, so no stub
                // is made. Any other result creates the stub that receives service updates. A
                // NameNotFoundException leaves the stub null, so the next call tries again.
                startResult = com.google.android.vending.expansion.downloader.impl.DownloaderService.startDownloadServiceIfRequired(getActivity(),
                        pendingIntent, DownloaderService.class);
                if (startResult != com.google.android.vending.expansion.downloader.impl.DownloaderService.NO_DOWNLOAD_REQUIRED) {
                    // The DownloaderService has started downloading the files,
                    // show progress
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(mDownloaderClient, DownloaderService.class);
                }
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (mDownloaderClientStub != null) {
            // Connecting binds to the downloader service; onServiceConnected then fills
            // mRemoteService.
            mDownloaderClientStub.connect(getActivity());
            Log.e(TAG, "startDownload()");
        }

        // Binding completes asynchronously, so on the first call mRemoteService is still null.
        // This step therefore only resumes a download after an earlier connection has been made.
        if (mRemoteService != null) {
            mRemoteService.requestContinueDownload();
        }

    }

    private void stopDownload() {
        Log.e(TAG, "stopDownload()");
        if (mRemoteService != null) {
            mRemoteService.requestPauseDownload();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == START_DOWNLOAD_REQUEST) {
            // grantResults[0] is READ_EXTERNAL_STORAGE, the first permission requested; a cancelled request has none.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only grantResults[0] is checked before restarting.
                startDownload();
            }
        }

        if (requestCode == READ_STORAGE_REQUEST) {
            // An empty result, as from a cancelled dialog, leaves the overlay as it was. A denial
            // shows the overlay with the message naming the app, and a grant hides it and clears
            // the message.
            if (mOverlayRead != null && grantResults.length > 0) {
                mOverlayRead.setVisibility(grantResults[0] == PackageManager.PERMISSION_GRANTED ? View.GONE : View.VISIBLE);
                mRetryMessage.setText(grantResults[0]
                        == PackageManager.PERMISSION_GRANTED ? "" : String.format(MISSING_PERMISSION, getString(R.string.app_name)));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // If there arent music files,
        if (!hasMusicFiles()) {
            // Start downloading bundled music
            startDownload();

            // The overlay is set to the missing-pack state right after startDownload. Later
            // download state changes from the service replace it with the downloading or completed
            // view.
            if (mMessage != null) {
                mMessage.setText(MISSING_TEXT);
            }

            if (mStopButton != null) {
                mStopButton.setVisibility(View.GONE);
            }
            if (mStartButton != null) {
                mStartButton.setVisibility(View.VISIBLE);
            }

            if (mOverlay != null) {
                mOverlay.setVisibility(View.VISIBLE);
            }

        } else {
            // Songs are present, so only the storage permission is still needed; a denial shows
            // the read overlay through onRequestPermissionsResult.
            requestPermission(READ_STORAGE_REQUEST);

            if (mOverlay != null) {
                mOverlay.setVisibility(View.GONE);
            }
        }

        // The purchase receiver is active only between onStart and onStop.
        EventsHelper.registerReceiver(getContext(), mInAppSuccessReceiver, "com.garlano.mytuner.events.IN_APP_SUCCESSFUL");
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mDownloaderClientStub != null) {
            // Disconnecting stops service callbacks into the stopped fragment. The stub reference
            // is kept for the next startDownload.
            mDownloaderClientStub.disconnect(getActivity());
        }

        EventsHelper.unregisterReceiver(getContext(), mInAppSuccessReceiver);
    }
}

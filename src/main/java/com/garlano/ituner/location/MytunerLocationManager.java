/*
 * Keeps the device's coordinates in preferences and refreshes them from the fused location
 * provider. getLatitude and getLongitude read located values first and fall back to IP-derived
 * ones, returning null when neither is stored or parses. triggerLocationUpdate asks for location
 * permission when neither location permission is held. The grant comes back through
 * onRequestPermissionsResult, which calls triggerLocationUpdate again. With a permission held,
 * triggerUpdateInternal opens a short-lived GoogleApiClient, reads the last known location, writes
 * both coordinates as strings, sends an update event and disconnects. Preferences are the only
 * state shared between the readers and the updater.
 */
package com.garlano.ituner.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class MytunerLocationManager {

    /**
     * Request code attached to every permission request made here; both onRequestPermissionsResult
     * variants act only on results carrying it, so results of other requests on the same Activity
     * or Fragment are ignored.
     */
    private static final int REQUEST_CODE = 0x1064;
    /**
     * Requested together in this order, which the result handlers rely on because they inspect
     * only the first grant result.
     */
    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Returns the located latitude when one is stored, otherwise the IP-derived one, otherwise
     * null. A stored located value that fails to parse also yields null, because the exception
     * skips the IP fallback entirely.
     */
    public static Double getLatitude() {
        Double latitude = null;
        try {
            String lat = Preferences.getStringSetting(R.string.pref_key_location_latitude, null);
            if (lat != null) {
                latitude = Double.parseDouble(lat);
            } else {
                String lat_ip = Preferences.getStringSetting(R.string.pref_key_location_ip_latitude, null);
                if (lat_ip != null) {
                    latitude = Double.parseDouble(lat_ip);
                }
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        return latitude;
    }

    /**
     * Same lookup as getLatitude for the longitude keys. Each coordinate picks its source on its
     * own, so a located latitude can pair with an IP-derived longitude when only one located key
     * is stored.
     */
    public static Double getLongitude() {
        Double longitude = null;
        try {
            String longi = Preferences.getStringSetting(R.string.pref_key_location_longitude, null);
            if (longi != null) {
                longitude = Double.parseDouble(longi);
            } else {
                String longi_ip = Preferences.getStringSetting(R.string.pref_key_location_ip_longitude, null);
                if (longi_ip != null) {
                    longitude = Double.parseDouble(longi_ip);
                }
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        return longitude;
    }
    private static boolean hasPermission(Context context) {
        final int permissionFineState = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        final int permissionCoarseState = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either one is enough for the last known location, so a coarse-only grant is not asked
        // again.
        return (permissionFineState == PackageManager.PERMISSION_GRANTED || permissionCoarseState == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Call from the Activity's permission callback. On a grant it starts the location read; on a
     * denial it offers a snackbar only when showRationale is set and the system says a rationale
     * applies.
     */
    public static void onRequestPermissionsResult(final Activity activity, int requestCode, final String[] permissions, int[] grantResults, boolean showRationale) {
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0) {
                // Only the first result is read. For requests built from PERMISSIONS that is the
                // coarse permission, which is enough for triggerLocationUpdate to read a location.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    triggerLocationUpdate(activity);
                } else if(shouldShowRequestPermissionRationale(activity, permissions)
                        && showRationale) {
                    Utils.showSnackbar(activity, "Allow myTuner to setup my country through my location?", "Allow", null, new Utils.SnackbarCallback() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            // Re-asks with the same permissions and request code, so the new
                            // answer returns to this method.
                            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar) { }
                    });
                }
            }
        }
    }

    /**
     * Fragment variant without a rationale path: a denial is dropped silently.
     */
    public static void onRequestPermissionsResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    triggerLocationUpdate(fragment);
                }
            }
        }
    }

    /**
     * True if any one of the permissions warrants a rationale; a single true sticks because of the
     * OR-assignment.
     */
    private static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        boolean shouldShow = false;
        for (String perm : permissions) {
            shouldShow |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        return shouldShow;
    }

    /**
     * Without either permission this only asks and returns. The location is read later, when the
     * result arrives granted through onRequestPermissionsResult.
     */
    public static void triggerLocationUpdate(Activity activity) {
        if(!hasPermission(activity)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        } else {
            triggerUpdateInternal(activity);
        }
    }

    /**
     * Uses the Fragment's own requestPermissions so the result is delivered to the Fragment rather
     * than its Activity.
     */
    public static void triggerLocationUpdate(Fragment fragment) {
        if(!hasPermission(fragment.getContext())) {
            fragment.requestPermissions(PERMISSIONS, REQUEST_CODE);
        } else {
            triggerUpdateInternal(fragment.getContext());
        }
    }

    /**
     * Builds a fresh client per call, so repeated triggers each connect and disconnect
     * independently. Callbacks are registered before connect so onConnected cannot be missed.
     */
    private static void triggerUpdateInternal(final Context context) {
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                // trigger location update
                if (hasPermission(context)) {
                    Location loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    // The provider can return null when it has no cached fix; nothing is then
                    // written and no event is sent. Values are written under the same keys
                    // getLatitude and getLongitude read first, e.g. 51.5 stored as "51.5".
                    if (loc != null) {
                        PreferencesHelpers.setStringSetting(context, R.string.pref_key_location_latitude, String.valueOf(loc.getLatitude()));
                        PreferencesHelpers.setStringSetting(context, R.string.pref_key_location_longitude, String.valueOf(loc.getLongitude()));
                        EventsHelper.sendEvent(context, "com.garlano.mytuner.location.LOCATION_UPDATED");
                    }
                }
                // The client exists only for this single read, so it is closed whether or not a
                // location was found.
                googleApiClient.disconnect();

            }

            @Override
            public void onConnectionSuspended(int cause) {
                googleApiClient.disconnect();
            }
        });
        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {

            }
        });
        googleApiClient.connect();
    }

}

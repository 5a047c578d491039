/*
 * Runs the SDK's work on one background thread named "AGCS2" and exposes it through static calls.
 * `start` must come first: it checks the manifest once per process, records the context and
 * orientation, and on its first call starts the HandlerThread and queues creation of the manager
 * from the dependency registry. On later calls it only queues `manager.start()`. `hintSession`,
 * both `reachedGoal` overloads and orientation broadcasts post wrapped runnables to the same
 * looper, so they run in order after the creation task. `getPushToken` and `getOpenUDID` read the
 * manager directly on the caller's thread and return an empty string until it exists.
 */
package com.garlano.agcrossselling2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garlano.agcrossselling2.action.AGCrossSelling2ActionManagerImp;
import com.garlano.agcrossselling2.action.AGCrossSelling2DialogDisplayerImp;
import com.garlano.agcrossselling2.action.AGCrossSelling2URLProcessorImp;
import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrixImp;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.developerinfo.AGCrossSelling2DeveloperInfo;
import com.garlano.agcrossselling2.exception.AGCrossselling2PermissionNotGrantedException;
import com.garlano.agcrossselling2.exception.AGCrossselling2ReceiverNotRegisteredException;
import com.garlano.agcrossselling2.exception.AGCrossselling2ServiceNotRegisteredException;
import com.garlano.agcrossselling2.gcm.AGCrossSelling2GCMManagerImp;
import com.garlano.agcrossselling2.openudid.OpenUDID_service;
import com.garlano.agcrossselling2.server.AGCrossSelling2RemoteConnectionImp;
import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridge;
import com.garlano.agcrossselling2.state.AGCrossSelling2State;
import com.garlano.agcrossselling2.userinfo.AGCrossSelling2UserInfoImp;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;

import java.util.List;

public class AGCrossSelling2 {
    public static final String AGCS2_VERSION_TEXT = "5.0.1";
    public static final int AGCS2_VERSION_INT = 1050001;
    public static boolean AGCS2_DEBUG = false;
    /**
     * Last orientation seen, so `onConfigurationChanged` only broadcasts on a real change.
     */
    private static int deviceOrientation;
    /**
     * Looper of the "AGCS2" thread. `start` sets it before anything is posted, and every Handler
     * built here targets it.
     */
    private static Looper agcsLooper;
    /**
     * Assigned inside a task queued on the AGCS2 thread, so it stays null for a short time after
     * the first `start` returns.
     */
    private static AGCrossSelling2Manager manager;
    /**
     * Set only after a successful check, so the manifest is verified at most once per process.
     */
    private static boolean manifestAlreadyChecked = false;

    public static void hintSession() {
        AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
            @Override
            public final void run() {

                manager.hintSession();
            }
        });
    }

    /**
     * Comparing against the stored orientation filters repeated callbacks with the same value.
     * Only a change sends the local broadcast, which is done from the AGCS2 queue using the
     * context last passed to `start`.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (AGCrossSelling2.deviceOrientation != newConfig.orientation) {
            AGCrossSelling2.deviceOrientation = newConfig.orientation;
            postSafeRunnableInAGCS2Queue(new Runnable() {
                @Override
                public final void run() {

                    LocalBroadcastManager.getInstance(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext()).
                            sendBroadcast(new Intent(AGCrossSelling2Utils.AGCS2_ORIENTATION_CHANGED_INTENT_ACTION_NAME));

                }
            });
        }
    }

    /**
     * The int is turned into its decimal text, so `reachedGoal(5)` and `reachedGoal("5")` reach
     * the manager as the same goal id "5" and are deduplicated together.
     */
    public static void reachedGoal(final int goalID) {

        AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
            @Override
            public final void run() {

                manager.reachedGoal(Integer.toString(goalID));
            }
        });

    }

    public static void reachedGoal(final String goalID) {

        AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
            @Override
            public final void run() {

                manager.reachedGoal(goalID);
            }
        });

    }

    public static void setAgcsLooper(Looper agcsLooper) {
        AGCrossSelling2.agcsLooper = agcsLooper;
    }

    /**
     * On a manifest error the process is killed rather than allowed to run without the required
     * permissions, service or receiver. The context is updated on every call, even when the
     * manager already exists.
     */
    public static void start(final long appKeyLong, final boolean shouldRegisterForPushNotifications, final AGCrossSelling2Store store, final Context context, final String GCMSenderID) {
        if (! AGCrossSelling2.manifestAlreadyChecked) {
            try {
                AGCrossSelling2.checkManifest(context, shouldRegisterForPushNotifications);
            } catch (Exception caughtException) {
                Log.e("AGCrossselling2", "Manifest verification failed. " + caughtException.getMessage());
                caughtException.printStackTrace();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
            AGCrossSelling2.manifestAlreadyChecked = true;
        }

        // Seeds the stored orientation so the first configuration change compares against the real
        // starting value.
        AGCrossSelling2.deviceOrientation = context.getResources().getConfiguration().orientation;
        AGCrossSelling2ContextManager.getSingletonObject().setContext(context);

        if (AGCrossSelling2.manager == null) {
            AGCrossSelling2Utils.loadRemoteURLSetting(context);
            HandlerThread newAgcsThread = new HandlerThread("AGCS2");
            newAgcsThread.start();

            // The looper must be stored before the next post, because
            // `postSafeRunnableInAGCS2Queue` builds its Handler from it.
            AGCrossSelling2.setAgcsLooper(newAgcsThread.getLooper());
            AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                @Override
                public final void run() {

                    // Runs on the AGCS2 thread, so the registry is filled and the manager
                    // configured before its first `start()`. Any later queued work sees the
                    // configured manager.
                    AGCrossSelling2.manager = AGCrossSelling2.setupDependenciesAndCreateManager();
                    AGCrossSelling2.manager.setOst(store.getValue());
                    AGCrossSelling2.manager.setAppId(appKeyLong);
                    AGCrossSelling2.manager.setGCMSenderId(GCMSenderID);
                    AGCrossSelling2.manager.setShouldRegisterForPushNotifications(shouldRegisterForPushNotifications);
                    AGCrossSelling2.manager.start();
                }
            });
        } else {
            AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                @Override
                public final void run() {
                    AGCrossSelling2.manager.start();

                }
            });
        }
    }

    /**
     * A new Handler is created per call, but all of them share one looper, so tasks still run one
     * at a time in the order they were posted.
     */
    public static void postSafeRunnableInAGCS2Queue(Runnable runnable) {

        (new Handler(AGCrossSelling2.agcsLooper)).post(AGCrossSelling2.getSafeRunnableFromRunnable(runnable));
    }

    public static void postSafeRunnableAfterDelayInAGCS2Queue(Runnable runnable, long delay) {

        (new Handler(AGCrossSelling2.agcsLooper)).postDelayed(AGCrossSelling2.getSafeRunnableFromRunnable(runnable), delay);
    }

    /**
     * Catches `Exception` (not `Error`) around the task, logs it and swallows it. A failing task
     * therefore does not end the AGCS2 thread, and later queued tasks still run.
     */
    private static Runnable getSafeRunnableFromRunnable(final Runnable runnable) {

        return new Runnable() {
            @Override
            public final void run() {

                try {
                    runnable.run();
                } catch (Exception exception) {
                    AGCrossSelling2Logger.log("Internal exception :" + exception.getMessage());
                    AGCrossSelling2Logger.logException(exception);
                }

            }
        };
    }
    /**
     * Returns "" both before the manager exists and when it holds no token, so callers never
     * receive null.
     */
    public static String getPushToken() {

        String tokenValue = null;

        if (AGCrossSelling2.manager == null) {
            tokenValue = "";
        } else {
            tokenValue = AGCrossSelling2.manager.getPushToken();
            tokenValue = tokenValue == null ? "" : new String(tokenValue);
        }

        return tokenValue;
    }


    public static String getOpenUDID() {

        String udidValue = null;

        if (AGCrossSelling2.manager == null) {
            udidValue = "";
        } else {
            udidValue = AGCrossSelling2.manager.getOpenUDID();
            udidValue = udidValue == null ? "" : new String(udidValue);
        }

        return udidValue;
    }
    /**
     * The order matters. The matrix exists before the state that takes it, and the remote
     * connection before the server bridge. The manager is built last because its constructor reads
     * every entry it needs from the registry, and it is then set as the action manager's delegate.
     */
    private static AGCrossSelling2Manager setupDependenciesAndCreateManager() {

        // Register the dependencies
        AGCrossSelling2DependencyRegistry.register(new AGCrossSelling2DialogDisplayerImp(), AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_DIALOG_DISPLAYER);
        AGCrossSelling2DependencyRegistry.register(new AGCrossSelling2URLProcessorImp(), AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_URL_PROCESSOR);
        AGCrossSelling2DependencyRegistry.register(new AGCrossSelling2UserInfoImp(), AGCrossSelling2DependencyRegistry.AGCS2_DEP_USER_INFO);
        AGCrossSelling2DependencyRegistry.register(new AGCrossSelling2DeveloperInfo(), AGCrossSelling2DependencyRegistry.AGCS2_DEP_DEVELOPER_INFO);

        AGCrossSelling2AttributesMatrixImp sharedMatrix = new AGCrossSelling2AttributesMatrixImp();
        AGCrossSelling2DependencyRegistry.register(sharedMatrix, AGCrossSelling2DependencyRegistry.AGCS2_ATTRIBUTES_MATRIX);

        AGCrossSelling2State state = new AGCrossSelling2State(sharedMatrix);
        AGCrossSelling2DependencyRegistry.register(state, AGCrossSelling2DependencyRegistry.AGCS2_DEP_STATE);

        AGCrossSelling2RemoteConnectionImp sharedRemoteConnection = new AGCrossSelling2RemoteConnectionImp();
        AGCrossSelling2DependencyRegistry.register(sharedRemoteConnection, AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_REMOTE_CONNECTION);

        AGCrossSelling2ServerBridge serverBridge = new AGCrossSelling2ServerBridge(sharedRemoteConnection);
        AGCrossSelling2DependencyRegistry.register(serverBridge, AGCrossSelling2DependencyRegistry.AGCS2_SERVER_BRIDGE);

        AGCrossSelling2ActionManagerImp actionManager = new AGCrossSelling2ActionManagerImp();
        AGCrossSelling2DependencyRegistry.register(actionManager, AGCrossSelling2DependencyRegistry.AGCS2_ACTION_MANAGER);

        AGCrossSelling2GCMManagerImp gcmManager = new AGCrossSelling2GCMManagerImp();
        AGCrossSelling2DependencyRegistry.register(gcmManager, AGCrossSelling2DependencyRegistry.AGCS2_GCM_MANAGER);

        // Create the manager
        AGCrossSelling2Manager manager = new AGCrossSelling2Manager();
        actionManager.setDelegate(manager);

        return manager;
    }
    /**
     * Throws on the first missing item. The two push permissions are required only when push
     * registration is requested. INTERNET, WAKE_LOCK, the OpenUDID service and a receiver for the
     * c2dm RECEIVE action are always required.
     */
    private static void checkManifest(Context context, boolean shouldRegisterForPushNotifications) throws AGCrossselling2PermissionNotGrantedException, AGCrossselling2ServiceNotRegisteredException, AGCrossselling2ReceiverNotRegisteredException {

        if (shouldRegisterForPushNotifications) {
            requirePermission(context, AGCrossSelling2.getC2dmPackagePermissionName(context));
            requirePermission(context, "com.google.android.c2dm.permission.RECEIVE");
        }

        AGCrossSelling2.requirePermission(context, "android.permission.INTERNET");
        AGCrossSelling2.requirePermission(context, "android.permission.WAKE_LOCK");
        AGCrossSelling2.requireService(context, OpenUDID_service.class);
        AGCrossSelling2.requireReceiver(context, "com.google.android.c2dm.intent.RECEIVE");

    }

    private static void requirePermission(Context context, String permission) throws AGCrossselling2PermissionNotGrantedException {

        if (! AGCrossSelling2.checkPermission(context, permission)) {
            throw new AGCrossselling2PermissionNotGrantedException(permission);
        }

    }

    private static void requireService(Context context, Class check) throws AGCrossselling2ServiceNotRegisteredException {

        if (! AGCrossSelling2.isServiceAvailable(context, check)) {
            throw new AGCrossselling2ServiceNotRegisteredException(check.getName());
        }

    }

    private static void requireReceiver(Context context, String action) throws AGCrossselling2ReceiverNotRegisteredException {

        if (! AGCrossSelling2.isReceiverAvailable(context, action)) {
            throw new AGCrossselling2ReceiverNotRegisteredException(action);
        }

    }

    /**
     * Looks only at permissions requested in the app's manifest, not at whether they are granted
     * at runtime. A failure to read the package info counts as missing.
     */
    private static boolean checkPermission(Context context, String permission) {

        PackageInfo packageInfo;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (packageInfo.requestedPermissions != null) {
            String[] requested = packageInfo.requestedPermissions;
            for (String item : requested) {
                if (item.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the package manager resolves at least one broadcast receiver for an implicit
     * intent with this action.
     */
    private static boolean isReceiverAvailable(Context context, String action) {

        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        List resolveInfo = packageManager.queryBroadcastReceivers(intent, 0);

        return resolveInfo.size() > 0;
    }

    /**
     * Uses an explicit intent naming the service class, so it is true only if that component
     * resolves with MATCH_DEFAULT_ONLY.
     */
    private static boolean isServiceAvailable(Context context, Class check) {

        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(context, check);
        List resolveInfo = packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfo.size() > 0;
    }

    /**
     * Builds the package-specific permission name; for package "com.example.game" it returns
     * "com.example.game.permission.C2D_MESSAGE".
     */
    private static String getC2dmPackagePermissionName(Context context) {

        return context.getPackageName() + ".permission.C2D_MESSAGE";
    }

    /**
     * Store codes passed to the manager through `setOst` in `start`, and sent as the OST attribute
     * on each ping.
     */
    public enum AGCrossSelling2Store {
        AGCS2_GOOGLE_STORE(21),
        AGCS2_AMAZON_STORE(22),
        AGCS2_SAMSUNG_STORE(23);

        private int value;

        AGCrossSelling2Store(int value) {
            this.value = value;
        }

        /**
         * Boxes the code as a Long, e.g. AGCS2_AMAZON_STORE gives 22L.
         */
        public final Long getValue() {

            return (long)value;
        }
    }
}

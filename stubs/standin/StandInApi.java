// Stand-in helper for the Play services stand-ins (Cast, App Invites, Wearable; not served): the
// GoogleApiClient Api behind each. Its client needs no Play services; it connects only when the
// stand-in serves the API here (Wearable's in-memory data layer) and otherwise reports the
// service missing.
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * create builds an Api whose builder ignores context, settings, options and the failure listener
 * and makes a Client tied to the given looper. The client reports its connect outcome on that
 * looper, and getRemoteService then calls onConnected with a null bundle. A real Play services
 * client binds to the service process instead.
 */
public final class StandInApi {

    private StandInApi() {
    }

    public static <O extends Api.ApiOptions> Api<O> create(String name, final boolean available) {
        return new Api<>(name, new Api.AbstractClientBuilder<Client, O>() {
            @Override
            public Client buildClient(Context context, Looper looper, ClientSettings settings, O options,
                                      GoogleApiClient.ConnectionCallbacks callbacks,
                                      GoogleApiClient.OnConnectionFailedListener listener) {
                return new Client(looper, callbacks, available);
            }
        }, new Api.ClientKey<Client>());
    }

    private static final class Client implements Api.Client {
        private final Handler mHandler;
        private final GoogleApiClient.ConnectionCallbacks mCallbacks;
        private final boolean mAvailable;
        private volatile boolean mConnected;

        Client(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks, boolean available) {
            mHandler = new Handler(looper);
            mCallbacks = callbacks;
            mAvailable = available;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // The GoogleApiClient takes the outcome on its own looper.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnected = mAvailable;
                    callbacks.onReportServiceBinding(new ConnectionResult(
                            mAvailable ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING));
                }
            });
        }

        @Override
        public void disconnect() {
            mConnected = false;
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public boolean isConnecting() {
            // A real client reports true while it binds, but this one gives false even between
            // connect and its posted result.
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
            // The service is here, so the client is connected at once.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onConnected(null);
                }
            });
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}

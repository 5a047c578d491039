// Stand-in for the Cast SDK (not served): no cast receiver is ever found, so the client never
// connects and every call reports failure.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

import standin.StandInApi;

public final class Cast {
    public static final Api<CastOptions> API = StandInApi.create("Cast.API", false);
    public static final CastApi CastApi = new CastApi();

    static final Status NO_RECEIVER = new Status(CommonStatusCodes.API_NOT_CONNECTED, "No cast receiver");

    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        String getSessionId();
    }

    public abstract static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    public static final class CastOptions implements Api.ApiOptions.HasOptions {
        private CastOptions() {
        }

        /**
         * Ignores the device and listener here, so a null one is accepted; the SDK's builder
         * rejects null.
         */
        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder();
        }

        public static final class Builder {
            private Builder() {
            }

            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions();
            }
        }
    }

    public static final class CastApi {
        private CastApi() {
        }

        /**
         * Fails at once with NO_RECEIVER and a null session id in this stub, whereas the SDK asks
         * a receiver to launch the app and completes later.
         */
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            return PendingResults.immediateFailedResult(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return NO_RECEIVER;
                }

                @Override
                public String getSessionId() {
                    return null;
                }
            }, client);
        }

        /**
         * Returns NO_RECEIVER at once here, as sendMessage does; the SDK sends the request to the
         * receiver.
         */
        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            return PendingResults.immediatePendingResult(NO_RECEIVER, client);
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return PendingResults.immediatePendingResult(NO_RECEIVER, client);
        }

        /**
         * Throws even for a connected client in this stub; the SDK throws IllegalStateException
         * only when not connected.
         */
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                                                MessageReceivedCallback callbacks) throws IOException {
            throw new IllegalStateException("No cast receiver");
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            throw new IllegalStateException("No cast receiver");
        }

        public String getApplicationStatus(GoogleApiClient client) {
            throw new IllegalStateException("No cast receiver");
        }

        public double getVolume(GoogleApiClient client) {
            throw new IllegalStateException("No cast receiver");
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            throw new IllegalStateException("No cast receiver");
        }
    }
}

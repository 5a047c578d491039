// Stand-in for App Invites (not served): the intent of the invite screen, which only Play
// services would show, and the ids it returns.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    private static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    private AppInviteInvitation() {
    }

    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = result != null ? result.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
        return ids != null ? ids : new String[0];
    }

    public static final class IntentBuilder {
        public interface PlatformMode {
            int PROJECT_PLATFORM_IOS = 2;
        }

        private final Intent mIntent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE")
                .setPackage("com.google.android.gms");

        public IntentBuilder(CharSequence title) {
            mIntent.putExtra("com.google.android.gms.appinvite.TITLE", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            mIntent.putExtra("com.google.android.gms.appinvite.MESSAGE", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            mIntent.putExtra("com.google.android.gms.appinvite.DEEP_LINK", deepLink);
            return this;
        }

        /**
         * Ignores the tracking id here; the library's builder adds it to the intent.
         */
        public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) {
            return this;
        }

        /**
         * Ignores both arguments here; the library's builder adds them to the intent.
         */
        public IntentBuilder setOtherPlatformsTargetApplication(int platform, String clientId) {
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}

// Stand-in for App Invites (not served): no invitation is ever found.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppInviteApi {
    AppInviteApi() {
    }

    public void getInvitation(GoogleApiClient client, Activity activity) {
    }
}

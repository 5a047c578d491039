// Stand-in for App Invites (not served): the invite service is not here; the client does not
// connect and no invitation is ever found.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

import standin.StandInApi;

public final class AppInvite {
    public static final Api<Api.ApiOptions.NoOptions> API = StandInApi.create("AppInvite.API", false);
    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    private AppInvite() {
    }
}

// Stand-in for the Wearable API (not served): no watch node unless one is given; data items put
// are kept in memory; the client connects without Play services.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

import standin.StandInApi;

public final class Wearable {
    public static final Api<Api.ApiOptions.NoOptions> API = StandInApi.create("Wearable.API", true);
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {
    }
}

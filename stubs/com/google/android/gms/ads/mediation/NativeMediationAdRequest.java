// Stand-in for the AdMob SDK (not served): a mediated native ad request.
package com.google.android.gms.ads.mediation;

public interface NativeMediationAdRequest {
}

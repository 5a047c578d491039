// Stand-in for the legacy AdMob mediation API (not served): a mediated ad request.
package com.google.ads.mediation;

public interface MediationAdRequest {
}

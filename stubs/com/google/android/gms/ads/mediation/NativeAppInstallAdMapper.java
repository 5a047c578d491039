// Stand-in for the AdMob SDK (not served): maps a mediated network's native ad onto an app-install
// ad; AdMob never asks for one here.
package com.google.android.gms.ads.mediation;

import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

public class NativeAppInstallAdMapper {

    public void setHeadline(String headline) {
    }

    public void setBody(String body) {
    }

    public void setStarRating(double starRating) {
    }

    public void setCallToAction(String callToAction) {
    }

    public void setIcon(NativeAd.Image icon) {
    }

    public void setImages(List<NativeAd.Image> images) {
    }

    public void handleClick(View view) {
    }

    public void recordImpression() {
    }
}

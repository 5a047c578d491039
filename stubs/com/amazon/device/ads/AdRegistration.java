// Stand-in for the Amazon Mobile Ads SDK (not served): loads report no fill; nothing is shown.
package com.amazon.device.ads;

public final class AdRegistration {
    private AdRegistration() {
    }

    public static void setAppKey(String appKey) {
    }
}

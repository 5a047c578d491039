// Stand-in for the Amazon Mobile Ads SDK (not served): properties of a loaded ad; none loads here.
package com.amazon.device.ads;

public final class AdProperties {
    private AdProperties() {
    }
}

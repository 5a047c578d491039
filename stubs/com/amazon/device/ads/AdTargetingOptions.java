// Stand-in for the Amazon Mobile Ads SDK (not served): targeting of a request; never sent.
package com.amazon.device.ads;

public class AdTargetingOptions {
    public AdTargetingOptions setAge(int age) {
        return this;
    }
}

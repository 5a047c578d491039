// Stand-in for the Amazon Mobile Ads SDK (not served): an ad (banner layout or interstitial).
package com.amazon.device.ads;

public interface Ad {
}

// Stand-in for the MobFox SDK (not served): native ad events; only onNativeError is ever called.
package com.mobfox.sdk.nativeads;

import com.mobfox.sdk.customevents.CustomEventNative;

public interface NativeListener {
    void onNativeReady(Native aNative, CustomEventNative customEventNative, NativeAd nativeAd);

    void onNativeClick(NativeAd nativeAd);

    void onNativeError(Exception e);
}

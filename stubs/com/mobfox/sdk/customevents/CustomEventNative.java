// Stand-in for the MobFox SDK (not served): the network behind a MobFox native ad.
package com.mobfox.sdk.customevents;

public interface CustomEventNative {
}

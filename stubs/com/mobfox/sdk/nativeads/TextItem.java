// Stand-in for the MobFox SDK (not served): a text asset of a native ad.
package com.mobfox.sdk.nativeads;

public interface TextItem {
    String getType();

    String getText();
}

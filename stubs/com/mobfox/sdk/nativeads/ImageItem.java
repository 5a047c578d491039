// Stand-in for the MobFox SDK (not served): an image asset of a native ad.
package com.mobfox.sdk.nativeads;

import android.graphics.Bitmap;

public interface ImageItem {
    String getType();

    int getW();

    int getH();

    Bitmap getImg();
}

// Stand-in for the MobFox SDK (not served): a native ad; none is ever delivered.
package com.mobfox.sdk.nativeads;

import android.content.Context;

import java.util.List;

public interface NativeAd {

    interface ImagesLoadedListener {
        void onImagesLoaded(NativeAd nativeAd);
    }

    String getLink();

    void fireTrackers(Context context);

    List<TextItem> getTexts();

    List<ImageItem> getImages();

    void loadImages(Context context, ImagesLoadedListener listener);
}

/*
 * Opens a URL with an ACTION_VIEW intent from the current context.
 */
package com.garlano.agcrossselling2.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;

public class AGCrossSelling2URLProcessorImp implements AGCrossSelling2URLProcessor {

    public void openURL(String serviceUrl) {
        Context mContext = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();

        String uri = serviceUrl;

        if (!uri.contains("://"))
            uri = "http://" + uri;

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(uri));

        mContext.startActivity(i);
    }
}

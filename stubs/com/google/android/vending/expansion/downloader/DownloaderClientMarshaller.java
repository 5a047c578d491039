// Stand-in for the Play expansion downloader (not served): the client stub. No download service
// runs here, so it connects to nothing.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    private DownloaderClientMarshaller() {
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return null;
            }

            @Override
            public void connect(Context c) {
            }

            @Override
            public void disconnect(Context c) {
            }
        };
    }
}

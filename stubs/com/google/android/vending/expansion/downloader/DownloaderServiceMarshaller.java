// Stand-in for the Play expansion downloader (not served): the proxy of a download service; none
// runs here, so requests do nothing.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller {
    private DownloaderServiceMarshaller() {
    }

    public static class Proxy implements IDownloaderService {
        public Proxy(Messenger msg) {
        }

        @Override
        public void requestPauseDownload() {
        }

        @Override
        public void requestContinueDownload() {
        }

        @Override
        public void onClientUpdated(Messenger clientMessenger) {
        }
    }
}

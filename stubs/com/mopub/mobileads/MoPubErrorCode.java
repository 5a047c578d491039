// Stand-in for the MoPub SDK (not served): why a load failed (always no fill here).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}

/*
 * Builds a map describing the SDK for outgoing data, holding the library's version constant
 * converted to a string under the SDK-version key.
 */
package com.garlano.agcrossselling2.developerinfo;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;

import java.util.AbstractMap;
import java.util.HashMap;

public class AGCrossSelling2DeveloperInfo {

    /**
     * Returns current sdk version
     */
    private Number getSdkVersion() {
        return AGCrossSelling2.AGCS2_VERSION_INT;
    }

    /**
     * Returns developer info
     */
    public AbstractMap<String, Object> getDeveloperSettings() {
        HashMap<String, Object> sdkInfo = new HashMap<>();

        // String concatenation turns the number into its decimal text, so the value below is never
        // null.
        String sdkVersionString = getSdkVersion() + "";

        if (sdkVersionString != null) {
            sdkInfo.put(AGCrossSelling2Keys.ATTR_SDK_VERSION, sdkVersionString);
        }

        return sdkInfo;
    }
}

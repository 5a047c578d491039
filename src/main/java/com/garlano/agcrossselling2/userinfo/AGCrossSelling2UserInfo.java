package com.garlano.agcrossselling2.userinfo;

import java.util.AbstractMap;

/**
 * App, device and locale attributes, and the last saved copy of them.
 */
public interface AGCrossSelling2UserInfo {

    boolean areThereAnyChangesToUserInfo();

    AbstractMap<String, Object> getStoredAttributes();

    AbstractMap<String, Object> getUserSettings();

    void saveSettings(AbstractMap<String, Object> settings);
}

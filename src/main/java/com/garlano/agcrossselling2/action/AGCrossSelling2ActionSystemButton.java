package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public class AGCrossSelling2ActionSystemButton {

    /**
     * Numeric codes are those used in the settings; constants are declared in ascending code
     * order, so compareTo also orders by code.
     */
    public static enum AGCrossSelling2ActionSystemButtonType {

        AGCrossSelling2ActionSystemButtonTypeInvalid(-1),
        AGCrossSelling2ActionSystemButtonTypeDismiss(0),
        AGCrossSelling2ActionSystemButtonTypeRate(1),
        AGCrossSelling2ActionSystemButtonTypeReminder(2),
        AGCrossSelling2ActionSystemButtonTypeAction(3),
        AGCrossSelling2ActionSystemButtonTypeAnswer1(10),
        AGCrossSelling2ActionSystemButtonTypeAnswer2(20),
        AGCrossSelling2ActionSystemButtonTypeAnswer3(30),
        AGCrossSelling2ActionSystemButtonTypeAnswer4(40),
        AGCrossSelling2ActionSystemButtonTypeAnswer5(50);

        private final int value;

        private AGCrossSelling2ActionSystemButtonType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Built once when the class is initialized, mapping each numeric code to its constant.
         */
        private static Map<Integer, AGCrossSelling2ActionSystemButtonType> map = new HashMap<Integer, AGCrossSelling2ActionSystemButtonType>();
        static {
            for (AGCrossSelling2ActionSystemButtonType buttonType : AGCrossSelling2ActionSystemButtonType.values()) {
                map.put(buttonType.value, buttonType);
            }
        }

        /**
         * Overloads the built-in valueOf(String); an unknown code such as 5 returns null rather
         * than throwing.
         */
        public static AGCrossSelling2ActionSystemButtonType valueOf(int value) {
            return map.get(value);
        }

    }

    protected String buttonKey;
    protected String identifier;
    protected AGCrossSelling2ActionSystemButtonType type;
    protected String text;
    protected String actionURL;

    public AGCrossSelling2ActionSystemButton(String buttonKey, AbstractMap<String, Object> settings) {
        this.buttonKey = buttonKey;
        tryToGetTypeFromSettings(settings);

        this.identifier = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS_ID);
        this.text = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS_TXT);
        String actionURL = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS_ACTION_URL);
        if (actionURL != null) {
            String finalActionURL = getURLStringWithHTTPPrefixIfNeeded(actionURL);
            if (finalActionURL != null) {
                this.actionURL = finalActionURL;
            }
        }
    }

    private String getURLStringWithHTTPPrefixIfNeeded(String actionURL) {
        String finalActionURL = actionURL;
        if (!actionURL.contains("://")) { // add prefix
            finalActionURL = "http://" + actionURL;
        }
        return finalActionURL;
    }

    private void tryToGetTypeFromSettings(AbstractMap<String, Object> settings) {
        try {
            // An integer code with no matching constant gives a null type here; the fallback runs
            // only if reading the integer throws.
            this.type = AGCrossSelling2ActionSystemButtonType.valueOf(GSONUtils.getIntFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS_TYPE));
        } catch (Exception e) {
            this.type = GSONUtils.getEnumFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS_TYPE, AGCrossSelling2ActionSystemButtonType.class);
        }
    }

}

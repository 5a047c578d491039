/*
 * Keeps one static, process-wide map from string keys to shared component objects, so components
 * look each other up by the key constants declared here. register stores or replaces an object,
 * get returns it, and unregister removes it and reports whether anything was there.
 */
package com.garlano.agcrossselling2.depedencylookup;

import java.util.HashMap;

public class AGCrossSelling2DependencyRegistry {
    
    /**
     * Each constant is the key passed to register and get for one shared component.
     */
    public static String AGCS2_DEP_REG_DIALOG_DISPLAYER = "dialog_displayer";
    public static String AGCS2_DEP_REG_URL_PROCESSOR = "url_processor";
    public static String AGCS2_DEP_REG_REMOTE_CONNECTION = "remote_connection";
    public static String AGCS2_DEP_USER_INFO = "user_info";
    public static String AGCS2_DEP_DEVELOPER_INFO = "developer_info";
    public static String AGCS2_DEP_STATE = "state";
    public static String AGCS2_SERVER_BRIDGE = "server_bridge";
    public static String AGCS2_ACTION_MANAGER = "action_manager";
    public static String AGCS2_ATTRIBUTES_MATRIX = "attribute_matrix";
    public static String AGCS2_GCM_MANAGER = "gcm_manager";

    private static HashMap<String, Object> registry = new HashMap<>();

    public static Object get(String dependency) {
        Object objectRef = registry.get(dependency);
        // The assert only fires when assertions are enabled; otherwise a missing key returns null.
        assert objectRef != null;
        // in this case, the methods where this dependency is required assume it has always been instanced
        return objectRef;
    }

    public static void register(Object reference, String dependency) {
        // Registering under a key already in use replaces the earlier object.
        registry.put(dependency, reference);
    }

    public static boolean unregister(String dependency) {
        return registry.remove(dependency) != null;
    }
}

/*
 * One Gson instance, built when the class loads and handed to every caller.
 */
package com.garlano.agcrossselling2.utils;

import com.google.gson.Gson;

public class AGCrossSelling2Gson {

    private static final Gson singleton = new Gson();

    public static Gson getSingleton() {
        return singleton;
    }
}

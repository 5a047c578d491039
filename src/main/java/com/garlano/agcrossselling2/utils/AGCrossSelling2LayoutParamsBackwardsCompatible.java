package com.garlano.agcrossselling2.utils;

/**
 * MATCH_PARENT under its old and new names has the same value, -1.
 */
public class AGCrossSelling2LayoutParamsBackwardsCompatible {

    public static final int MATCH_PARENT = -1;
}

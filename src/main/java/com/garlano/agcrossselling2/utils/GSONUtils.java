/*
 * Turns loosely typed map values, whether numbers or their text forms, into enum constants, ints
 * and Longs. getEnumFromMap tries the value as an ordinal first and falls back to matching it by
 * constant name.
 */
package com.garlano.agcrossselling2.utils;

import java.util.AbstractMap;
import java.util.EnumSet;
import java.util.Iterator;

public class GSONUtils {
    /**
     * Linear scan over the constants; returns the one whose ordinal equals value, or null when
     * none does, for example -1 or a value past the last constant.
     */
    public static<E extends Enum<E>> E getEnumFromInt(Class<E> enumClass, int value){

        Iterator<E> it = EnumSet.allOf(enumClass).iterator();
        E val = null;

        while(it.hasNext()){
            val = it.next();
            if (val.ordinal() == value) {
                break;
            }
            val = null;
        }

        return val;
    }

    /**
     * Non-numeric text such as "red" makes getIntFromMap throw, which sends the lookup to the name
     * path. A missing key gives -1 and then null, with no name fallback, and an out-of-range
     * number also returns null without trying names.
     */
    public static<E extends Enum<E>> E getEnumFromMap(AbstractMap<String, Object> map, String key, Class<E> enumClass) {
        E result = null;

        try {
            result = getEnumFromInt(enumClass, getIntFromMap(map, key));
        } catch (Exception e) {
            result = getEnumFromString(enumClass, (String) map.get(key));
        }

        return result;
    }

    public static<E extends Enum<E>> E getEnumFromString(Class<E> enumClass, String value) {
        Iterator<E> it = EnumSet.allOf(enumClass).iterator();
        E val = null;

        while(it.hasNext()){
            val = it.next();
            // Matching ignores case, and a null value never matches, so the result is then null.
            if (val.name().equalsIgnoreCase(value)) {
                break;
            }
            val = null;
        }

        return val;
    }

    public static int getIntFromMap(AbstractMap<String, Object> map, String key) {
        // Parsing the toString result as a double accepts 3, 3.0 and "3.7". intValue truncates
        // toward zero, so "3.7" gives 3 and "-2.9" gives -2. A missing key returns -1, which
        // cannot be told apart from a stored -1.
        return (map.get(key) == null ? -1 : Double.valueOf(map.get(key).toString()).intValue());
    }

    public static Long getLongFromMap(AbstractMap<String, Object> map, String key) {
        // Unlike getIntFromMap, a missing key returns null instead of a sentinel value.
        return (map.get(key) == null ? null : Double.valueOf(map.get(key).toString()).longValue());
    }
}

// Stand-in for the Bosch mySPIN Pinyin keyboard (not served): initialization does nothing.
package com.bosch.myspin.chinese;

public final class PinyinKeyboardFactory {
    private PinyinKeyboardFactory() {
    }

    public static void init() {
    }
}

package com.garlano.mytuner.dataprovider.helpers;

import java.text.Normalizer;

public class StringHelpers {

    /**
     * Decomposes the text (NFD) and drops the combining marks, so "Ópera" gives "Opera".
     */
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}

package com.garlano.mytuner.dataprovider.helpers;

import java.util.Date;

/**
 * Dates as the server takes them: Unix seconds written as text.
 */
public class DateTimeHelpers {

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * Returns "" for null, otherwise the date in Unix seconds (Date(0) gives "0").
     */
    public static String formatDateToServer(Date date) {
        if (date == null) {
            return "";
        }
        return String.valueOf(date.getTime() / 1000);
    }
}

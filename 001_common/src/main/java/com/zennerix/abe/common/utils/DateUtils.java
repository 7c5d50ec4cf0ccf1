/*
 * Date formatting helpers built on immutable, thread-safe java.time formatters.
 */
package com.zennerix.abe.common.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class DateUtils {

    public static final DateTimeFormatter formatDay = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public static final DateTimeFormatter formatTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Gives a zero-padded year-month-day string; a null date throws NullPointerException.
     */
    public static String getDateFormatDay(LocalDate localDate){
        return localDate.format(formatDay);
    }

}

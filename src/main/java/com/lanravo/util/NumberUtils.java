package com.lanravo.util;

import java.text.NumberFormat;

public class NumberUtils {

    /**
     * Ticketz are whole; the amount is rounded and grouped for the locale, e.g. 1500 -> "1,500".
     */
    public static String formatTicketz(float amount) {
        return NumberFormat.getIntegerInstance().format(Math.round(amount));
    }
}

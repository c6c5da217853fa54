/*
 * Holds shared constants; dateFormatAPI formats dates as year-month-day in the US locale.
 */
package com.welnotec.main;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Contains static fields
 */
@SuppressWarnings("unused")
public final class Constants {

    /**
     * DateFormats
     */
    public static final SimpleDateFormat dateFormatAPI = new SimpleDateFormat("yyyy-MM-dd", Locale.US);



    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Constants() {
    }
}

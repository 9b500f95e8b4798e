/*
 * Two static string checks: whether a string is null or empty, and whether it is wholly a decimal
 * number.
 */
package com.brinorex.gxt.util;

import java.util.regex.Pattern;

/**
 * Text tests used when reading process parameters.
 */
public class StringHelper {

    /** A decimal number: optional sign, digits with an optional fraction, optional exponent. */
    static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    /**
     * True when the text is null or has no characters.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True when the whole text is a decimal number such as "5", "-1.5" or "2e3". A field name such
     * as "pop2010" is not.
     */
    public static boolean isNumeric(String value) {
        // matches() needs the whole text to fit, so "5." and ".5" pass while "", "e5" and "5 "
        // fail; null gives false.
        return value != null && NUMBER.matcher(value).matches();
    }
}

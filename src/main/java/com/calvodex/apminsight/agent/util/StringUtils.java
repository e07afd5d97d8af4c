package com.calvodex.apminsight.agent.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Trims the string, or returns null for null.
     */
    public static String efficientTrim(String str) {
        return str == null ? null : str.trim();
    }

    public static boolean isEquals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * The int value of a Number, or of a String holding a whole number. Null when the value is
     * null or not a whole number.
     */
    public static Integer getAsInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String removeAllWhiteSpaces(String str) {
        return str == null ? null : str.replaceAll("\\s", "");
    }

    /**
     * Cuts the string to at most maxLength characters. Null stays null.
     */
    public static String truncateString(String str, int maxLength) {
        if (str == null || maxLength < 0 || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }

    /**
     * Keeps the first maxCount values, each cut to maxValueLength characters, in a new list.
     */
    public static List<String> truncateStringListWithValueSize(List<String> values, int maxCount, int maxValueLength) {
        if (values == null) {
            return null;
        }
        List<String> truncated = new ArrayList<String>(Math.min(values.size(), maxCount));
        for (String value : values) {
            if (truncated.size() >= maxCount) {
                break;
            }
            truncated.add(truncateString(value, maxValueLength));
        }
        return truncated;
    }
}

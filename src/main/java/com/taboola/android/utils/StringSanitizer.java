package com.taboola.android.utils;

public final class StringSanitizer {
    /**
     * Drops control characters other than line breaks and tabs; null becomes "" so the report key
     * stays.
     */
    public static String sanitize(String text) {
        return text == null ? "" : text.replaceAll("[\\p{Cntrl}&&[^\\n\\r\\t]]", "");
    }
}

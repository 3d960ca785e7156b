/*
 * Compares two references by equals(), so two nulls count as equal and a null never equals a
 * non-null value.
 */
package com.cyrevik.abuali_anasheeds;

/**
 * Null-safe equality for the field-by-field comparisons of playlists and items.
 */
final class EqualsUtil {

    private EqualsUtil() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

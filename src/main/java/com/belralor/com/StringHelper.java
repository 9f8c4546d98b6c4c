/*
 * Treats null, empty and whitespace-only strings as blank, using trim.
 */
package com.belralor.com;

public abstract class StringHelper {
    public static boolean isBlank(String str) {
        return str == null || str.trim().equals("");
    }
}

/*
 * Stand-in for the BLE library's string helpers (the library is not served by any registry).
 */
package com.inuker.bluetooth.library.utils;

public class StringUtils {
    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}

/*
 * Small HTTP helpers for redirect codes and the Content-Length header.
 */
package com.tencent.mtt.browser.download.engine.utils;

public class Utils {
    public static boolean isRedirect(int code) {
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
    }

    /**
     * Returns -1 when the header is missing or not a number.
     */
    public static long parseContentLength(String contentLength) {
        if (contentLength == null) {
            return -1;
        }
        try {
            // Surrounding spaces are trimmed, so " 300 " gives 300; a negative number is returned
            // as parsed.
            return Long.parseLong(contentLength.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

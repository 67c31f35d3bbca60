/*
 * Turns a caught exception into an error code and a class-plus-message string for
 * DownloadErrorDetail.
 */
package com.tencent.mtt.browser.download.engine.utils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class DownloadErrorUtils {
    /// Any exception that is not an IOException
    private static final int ERROR_UNKNOWN = 1000;

    public static int exp2ErrorCode(Exception ex) {
        // Order matters: ConnectException extends SocketException, so testing SocketException
        // first would turn refusals into 1053.
        if (ex instanceof SocketTimeoutException) {
            return 1025;
        } else if (ex instanceof ConnectException) {
            return 1035;
        } else if (ex instanceof UnknownHostException) {
            return 1036;
        } else if (ex instanceof SocketException) {
            return 1053;
        } else if (ex instanceof IOException) {
            return 1054;
        }
        return ERROR_UNKNOWN;
    }

    public static String extraErrorMessage(Exception ex) {
        // IllegalStateException("boom") gives java.lang.IllegalStateException: boom; a null
        // message prints as null.
        return ex.getClass().getName() + ": " + ex.getMessage();
    }
}

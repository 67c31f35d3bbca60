/*
 * Static forwarding to android.util.Log at debug and error levels, keeping the engine's log calls
 * in one place.
 */
package com.tencent.mtt.browser.download.engine.utils;

import android.util.Log;

public class DLogger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}

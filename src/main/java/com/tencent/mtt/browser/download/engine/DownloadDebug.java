/*
 * Static wrappers over android.os.Trace; each beginSection needs a matching endSection on the same
 * thread.
 */
package com.tencent.mtt.browser.download.engine;

import android.os.Trace;

public class DownloadDebug {
    public static void beginSection(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public static void endSection() {
        Trace.endSection();
    }
}

/*
 * Builds a worker's trace in one growing StringBuffer; each append returns this for chaining.
 */
package com.tencent.mtt.browser.download.engine.utils;

import android.os.SystemClock;

import java.util.Arrays;

/**
 * A worker's run log: steps, values and times since markStart, in one line.
 */
public class DownloadRunPath {
    private final StringBuffer runPath = new StringBuffer();
    /**
     * Zero until markStart, so now() before it prints time since boot.
     */
    private long startTime;

    public DownloadRunPath markStart() {
        startTime = SystemClock.elapsedRealtime();
        return this;
    }

    public DownloadRunPath path(Object value) {
        runPath.append(value);
        return this;
    }

    /**
     * Appends the time since markStart.
     */
    public DownloadRunPath now() {
        return path("@" + (SystemClock.elapsedRealtime() - startTime));
    }

    /**
     * path("-RSP", true, 200) appends -RSP, then @ with the ms since start, then [200]; with no
     * values nothing is bracketed.
     */
    public DownloadRunPath path(String step, boolean withTime, Object... values) {
        path(step);
        if (withTime) {
            now();
        }
        if (values.length > 0) {
            path(Arrays.toString(values));
        }
        return this;
    }

    public StringBuffer getRunPath() {
        return runPath;
    }
}

/*
 * Mutable remaining range of one worker, advanced in place. Example: (0, 999) has length 1000;
 * increase(1000) makes it (1000-999), which is done and has length 0.
 */
package com.tencent.mtt.browser.download.engine.slice;

/**
 * A byte range of the file, both ends inclusive. rangeLeft moves on as bytes are written, so the
 * slice always holds what is left to fetch.
 */
public class DownloadSlice {
    private long rangeLeft;
    private final long rangeRight;

    public DownloadSlice(long rangeLeft, long rangeRight) {
        this.rangeLeft = rangeLeft;
        this.rangeRight = rangeRight;
    }

    public long getRangeLeft() {
        return rangeLeft;
    }

    public long getRangeRight() {
        return rangeRight;
    }

    public long getLength() {
        return rangeRight - rangeLeft + 1;
    }

    public void increase(long written) {
        rangeLeft += written;
    }

    public boolean isSliceDone() {
        // Done once left passes right, so a written count that overshoots still reports done.
        return rangeLeft > rangeRight;
    }

    @Override
    public String toString() {
        return "(" + rangeLeft + "-" + rangeRight + ")";
    }
}

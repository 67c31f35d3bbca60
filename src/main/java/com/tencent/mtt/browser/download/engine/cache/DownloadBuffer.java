/*
 * Wraps one heap ByteBuffer that a worker fills straight from a network stream, and adds up the
 * wall time spent blocked in read. After each read the buffer holds the new bytes from position 0
 * up to its limit, ready to hand to a file writer.
 */
package com.tencent.mtt.browser.download.engine.cache;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class DownloadBuffer {
    private final ByteBuffer buffer;
    /**
     * Milliseconds spent inside in.read over the whole life of this wrapper.
     */
    private long totalTime;

    public DownloadBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Reads once into the buffer: at most its capacity and, when maxRead >= 0, at most maxRead bytes.
     * Returns the count read, or -1 at the end of the stream.
     */
    public int read(InputStream in, long maxRead) throws IOException {
        buffer.clear();
        int len = buffer.capacity();
        // With a 65536-byte buffer and maxRead 1000, len becomes 1000; a negative maxRead means no
        // extra limit, and maxRead 0 makes a zero-length read.
        if (maxRead >= 0 && maxRead < len) {
            len = (int) maxRead;
        }
        long start = SystemClock.elapsedRealtime();
        // array() needs a heap-backed buffer; a direct buffer would throw
        // UnsupportedOperationException here.
        int read = in.read(buffer.array(), buffer.arrayOffset(), len);
        totalTime += SystemClock.elapsedRealtime() - start;
        // An end-of-stream -1 leaves limit 0, so the buffer shows nothing to write.
        buffer.limit(Math.max(read, 0));
        return read;
    }

    /**
     * The bytes of the last read, from position 0.
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void clear() {
        buffer.clear();
    }

    public long getTotalTime() {
        return totalTime;
    }
}

/*
 * Lends each worker id one DownloadBuffer until it is handed back, and keeps returned backing
 * arrays on a stack so the next new worker reuses memory instead of allocating 64 KiB. Both
 * methods are synchronized because workers on different threads share the one cache.
 */
package com.tencent.mtt.browser.download.engine.cache;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one buffer per worker while the worker writes; handed back memory is reused.
 */
public class DownloadCache implements IDownloadCache {
    private static final int BUFFER_SIZE = 64 * 1024;
    private final Map<Integer, DownloadBuffer> heldBuffers = new HashMap<>();
    private final ArrayDeque<ByteBuffer> freeBuffers = new ArrayDeque<>();

    @Override
    public synchronized DownloadBuffer requireBuffer(int workerId) {
        // Asking again with the same id before remandBuffer returns the same wrapper, so its read
        // time keeps adding up.
        DownloadBuffer buffer = heldBuffers.get(workerId);
        if (buffer == null) {
            ByteBuffer memory = freeBuffers.poll();
            // A new DownloadBuffer each time, so its read time counts for this worker alone.
            buffer = new DownloadBuffer(memory != null ? memory : ByteBuffer.allocate(BUFFER_SIZE));
            heldBuffers.put(workerId, buffer);
        }
        return buffer;
    }

    @Override
    public synchronized void remandBuffer(int workerId) {
        DownloadBuffer buffer = heldBuffers.remove(workerId);
        // Handing back an id that holds nothing has no effect, so a second remand changes nothing.
        if (buffer != null) {
            freeBuffers.push(buffer.getBuffer());
        }
    }
}

/*
 * Positional sink for downloaded bytes; flush pushes written content to storage.
 */
package com.tencent.mtt.browser.download.engine.writer;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IDownloadFileWriter {
    /**
     * Writes the buffer's remaining bytes at the file offset; returns the count written.
     */
    int write(ByteBuffer buffer, long offset) throws IOException;
    void flush() throws IOException;
}

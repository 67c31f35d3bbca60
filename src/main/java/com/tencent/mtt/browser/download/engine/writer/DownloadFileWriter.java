/*
 * Opens the file for writing, creating it if missing and keeping existing bytes, and writes each
 * buffer at an absolute offset without moving the channel's shared position.
 */
package com.tencent.mtt.browser.download.engine.writer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * Writes one file at given offsets; positional writes let several slice workers share it.
 */
public class DownloadFileWriter implements IDownloadFileWriter, Closeable {
    private final FileChannel channel;

    public DownloadFileWriter(File file) throws IOException {
        channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    @Override
    public int write(ByteBuffer buffer, long offset) throws IOException {
        int written = 0;
        // One positional write may take only part of the buffer; 1000 bytes at 5000 could go as
        // 600, then 400 at 5600.
        while (buffer.hasRemaining()) {
            written += channel.write(buffer, offset + written);
        }
        return written;
    }

    @Override
    public void flush() throws IOException {
        channel.force(false);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}

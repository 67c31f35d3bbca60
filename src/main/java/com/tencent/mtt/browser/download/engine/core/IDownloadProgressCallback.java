/*
 * Progress reports from a worker: its slice's remaining range, and counts of bytes newly written.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;

public interface IDownloadProgressCallback {
    void onDownloadSliceUpdate(int workerId, DownloadSlice slice);
    void onDownloadProgressChanged(int workerId, long bytes);
}

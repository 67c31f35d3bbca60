/*
 * Hook for the detect worker's first response: the caller reads the headers and the URL it
 * answered for, may start more workers, and picks the range this worker keeps.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.network.IDownloadConnection;
import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;

public interface IDownloadDetectCallback {
    /**
     * Returns the slice the detect worker writes from this response, or null for the whole body.
     */
    DownloadSlice onDownloadDetectResult(IDownloadWorker worker, IDownloadConnection.IResponse response, String url);
}

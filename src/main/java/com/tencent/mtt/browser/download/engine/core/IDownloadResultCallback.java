/*
 * Outcome reports: a slice response the worker cannot use, which the caller may answer by stopping
 * it, and the final result.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;

public interface IDownloadResultCallback {
    void onTryDownloadSliceError(IDownloadWorker worker, DownloadErrorDetail errorDetail);
    void onDownloadResult(int workerId, DownloadResult result);
}

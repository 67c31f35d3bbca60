/*
 * A worker runs on its own thread through run(); stopWorker and destroyWorker may come from other
 * threads, and the summary and run path can be read during or after the run.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.PauseReason;

public interface IDownloadWorker extends Runnable {
    void destroyWorker();
    DownloadResult getResult();
    DownloadWorkerSummary getSummary();
    int getWorkerId();
    StringBuffer getWorkerRunPath();
    void setDownloadDetectCallback(IDownloadDetectCallback callback);
    void setDownloadProgressCallback(IDownloadProgressCallback callback);
    void setDownloadResultCallback(IDownloadResultCallback callback);
    void stopWorker(PauseReason reason);
}

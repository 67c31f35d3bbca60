/*
 * Per-worker buffer lending: requireBuffer before reading, remandBuffer once the worker no longer
 * needs it.
 */
package com.tencent.mtt.browser.download.engine.cache;

public interface IDownloadCache {
    DownloadBuffer requireBuffer(int workerId);
    void remandBuffer(int workerId);
}

/*
 * Supplies per-connection timeouts, plus a retry budget and the sleep delay between attempts.
 */
package com.tencent.mtt.browser.download.engine.core;

public interface IDownloadConnConfigurator {
    void updateConfig(long timeMills);
    void resetConfig();
    int getCurrentRetryTime();
    int getConnectTimeout();
    int getReadTimeout();
    boolean canRetry();
    /// 允许重试,返回睡眠时间
    int retryAndGetSleepTime();
}

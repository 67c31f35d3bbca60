/*
 * Per-worker timeouts and a linear back-off: each retry raises the count and returns a longer
 * sleep, and canRetry turns false after three. resetConfig restores 30-second timeouts and zero
 * retries.
 */
package com.tencent.mtt.browser.download.engine.core;

/**
 * Timeouts and the retry policy of one worker.
 */
public class DownloadConnConfigurator implements IDownloadConnConfigurator {
    private static final int DEFAULT_TIMEOUT = 30 * 1000;
    private static final int MAX_RETRY_TIMES = 3;
    private static final int RETRY_SLEEP_STEP = 500;
    private int connectTimeout = DEFAULT_TIMEOUT;
    private int readTimeout = DEFAULT_TIMEOUT;
    private int retryTimes;

    @Override
    public void updateConfig(long timeMills) {
        // The long is cast to int, so timeMills must fit in an int.
        connectTimeout = (int) timeMills;
        readTimeout = (int) timeMills;
    }

    @Override
    public void resetConfig() {
        connectTimeout = DEFAULT_TIMEOUT;
        readTimeout = DEFAULT_TIMEOUT;
        retryTimes = 0;
    }

    @Override
    public int getCurrentRetryTime() {
        return retryTimes;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public boolean canRetry() {
        return retryTimes < MAX_RETRY_TIMES;
    }

    @Override
    public int retryAndGetSleepTime() {
        // Increments before multiplying: sleeps are 500, 1000 then 1500 ms, 3000 in all, after
        // which canRetry is false.
        retryTimes++;
        return retryTimes * RETRY_SLEEP_STEP;
    }
}

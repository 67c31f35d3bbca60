/*
 * Holds a fixed record of one download worker's timings, counts and byte range. DownloadWorker
 * fills a Builder as it runs, and each getSummary call builds a new snapshot from the values
 * gathered so far. Times are differences of SystemClock.elapsedRealtime and so are in
 * milliseconds.
 */
package com.tencent.mtt.browser.download.engine.core;

/**
 *
 * 用于记录下载 worker 的运行信息
 */
public class DownloadWorkerSummary {
    public final int workerId;
    /**
     * Sum of connect times over every request, including redirects and retries.
     */
    public final long connectTime;
    /**
     * From run's start to markSuccess; stays 0 unless the worker succeeds.
     */
    public final long totalTime;
    /**
     * Taken from the buffer's own total read time.
     */
    public final long readTime;
    public final long writeTime;
    /**
     * Sum of every retry delay requested, even when a sleep was cut short by an interrupt.
     */
    public final long sleepTime;
    public final int retryTimes;
    public final int redirectTimes;
    /**
     * Bytes per millisecond over the write loop; 0 if the loop took under 1 ms or the worker did
     * not succeed.
     */
    public final long avgSpeed;
    /**
     * Both range fields stay 0 when the worker has no slice.
     */
    public final long rangeLeft;
    public final long rangeRight;
    private DownloadWorkerSummary(
             int workerId,
             long connectTime,
             long totalTime,
             long readTime,
             long writeTime,
             long sleepTime,
             int retryTimes,
             int redirectTimes,
             long avgSpeed,
             long rangeLeft,
             long rangeRight
    ) {
        this.workerId = workerId;
        this.connectTime = connectTime;
        this.totalTime = totalTime;
        this.readTime = readTime;
        this.writeTime = writeTime;
        this.sleepTime = sleepTime;
        this.retryTimes = retryTimes;
        this.redirectTimes = redirectTimes;
        this.avgSpeed = avgSpeed;
        this.rangeLeft = rangeLeft;
        this.rangeRight = rangeRight;
    }

    /**
     * Methods named add accumulate across calls while the others overwrite, and build never resets
     * the builder, so later snapshots keep earlier totals.
     */
    public static final class Builder {
        int workerId;
        long connectTime;
        long totalTime;
        long readTime;
        long writeTime;
        long sleepTime;
        int retryTimes;
        int redirectTimes;
        long avgSpeed;
        long rangeLeft;
        long rangeRight;

        /**
         * Called once per request, so the total grows with every redirect and retry.
         */
        public Builder addConnectTime(long connectTime) {
            this.connectTime += connectTime;
            return this;
        }

        /**
         * Counts sleeps taken in retry, not requests sent.
         */
        public Builder addRetryTimes() {
            this.retryTimes++;
            return this;
        }

        public Builder addSleepTime(long sleepTime) {
            this.sleepTime += sleepTime;
            return this;
        }

        public Builder addWriteTime(long writeTime) {
            this.writeTime += writeTime;
            return this;
        }

        public Builder avgSpeed(long avgSpeed) {
            this.avgSpeed = avgSpeed;
            return this;
        }

        public DownloadWorkerSummary build() {
            return new DownloadWorkerSummary(
                          workerId,
                          connectTime,
                          totalTime,
                          readTime,
                          writeTime,
                          sleepTime,
                          retryTimes,
                          redirectTimes,
                          avgSpeed,
                          rangeLeft,
                          rangeRight
            );
        }

        public Builder rangeRight(long rangeRight) {
            this.rangeRight = rangeRight;
            return this;
        }

        public Builder rangeLeft(long rangeLeft) {
            this.rangeLeft = rangeLeft;
            return this;
        }

        public Builder readTime(long readTime) {
            this.readTime = readTime;
            return this;
        }

        public Builder redirectTimes(int redirectTimes) {
            this.redirectTimes = redirectTimes;
            return this;
        }

        public Builder totalTime(long totalTime) {
            this.totalTime = totalTime;
            return this;
        }

        public Builder workerId(int workerId) {
            this.workerId = workerId;
            return this;
        }
    }

    /**
     * The 302 label shows the redirect count, which counts any redirect status, not only 302.
     */
    @Override
    public String toString() {
        return "WORKER_ID=[" + workerId + "] ("
                + rangeLeft + "-" + rangeRight
                + "), " + "conn_t=[" + connectTime + "], total_t=[" + totalTime
                + "] read_t=[" + readTime + "], "
                + "write_t=[" + writeTime + "], sleep_t=["
                + sleepTime + "], retry_t=["
                + retryTimes + "], 302=["
                + redirectTimes + "], speed=["
                + avgSpeed + "]";
    }
}

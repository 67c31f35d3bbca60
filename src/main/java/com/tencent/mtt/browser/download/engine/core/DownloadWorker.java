/*
 * Runs one download for a task on whatever thread calls run, either for the whole resource or for
 * one byte-range slice. run loops over HTTP requests, following redirects and retrying listed
 * error codes after a sleep supplied by the connection configurator, until a result is set or the
 * worker is stopped or destroyed. handleResponse checks a successful response and streams its body
 * into the file writer at the slice offset. Other threads call stopWorker or destroyWorker, which
 * set flags, release the live connection and wake a retry sleep. Timings and counts go into a
 * summary builder, and each step is appended to a run-path log.
 */
package com.tencent.mtt.browser.download.engine.core;

import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.mtt.browser.download.engine.DownloadDebug;
import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;
import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.PauseReason;
import com.tencent.mtt.browser.download.engine.cache.DownloadBuffer;
import com.tencent.mtt.browser.download.engine.cache.IDownloadCache;
import com.tencent.mtt.browser.download.engine.config.IDownloadConfig;
import com.tencent.mtt.browser.download.engine.network.IDownloadConnection;
import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;
import com.tencent.mtt.browser.download.engine.utils.DLogger;
import com.tencent.mtt.browser.download.engine.utils.DownloadErrorUtils;
import com.tencent.mtt.browser.download.engine.utils.DownloadRunPath;
import com.tencent.mtt.browser.download.engine.utils.Utils;
import com.tencent.mtt.browser.download.engine.writer.IDownloadFileWriter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadWorker implements IDownloadWorker {
    private static final String TAG = "QB_DOWN::DownloadWorker";
    /**
     * Error codes from DownloadErrorUtils that handleError answers with a sleep and another
     * request; any other exception code ends the worker as failed.
     */
    private static final List<Integer> retryErrorCodes = new ArrayList<>();
    /**
     * Process-wide counter, so each worker gets a distinct id starting at 1.
     */
    private static final AtomicInteger workerIdSeq = new AtomicInteger();
    private IDownloadConnection connection;
    /// Configurator
    private IDownloadConnConfigurator connConfigurator;
    private final IDownloadConfig config;
    private IDownloadDetectCallback detectCallback;
    /// Callback
    private IDownloadResultCallback resultCallback;
    /// tasks
    private final DownloadTask task;
    /// 记录运行日志
    private final DownloadRunPath runPath = new DownloadRunPath();
    /// debug，参数统计
    private final DownloadWorkerSummary.Builder summaryBuilder = new DownloadWorkerSummary.Builder();
    private IDownloadProgressCallback progressCallback;
    /// 文件写入
    private final IDownloadFileWriter fileWriter;
    /**
     * Set by stopWorker and carried into the cancel result.
     */
    private PauseReason pauseReason;
    /**
     * Last outcome: markFailed, markSuccess and markCancelled overwrite it, and run hands it to
     * the result callback at the end.
     */
    private DownloadResult result;
    /// status query
    private boolean finished;
    /**
     * Set by stopWorker from another thread; run, handleResponse, handleError and retry all check
     * it, so loops exit and the result becomes a cancel.
     */
    private boolean stopped;
    private boolean started;
    private boolean destroyed;
    /**
     * Captured in run so stopWorker and destroyWorker can interrupt a retry sleep.
     */
    private Thread workerThread;
    private long startTime;
    /**
     * Volatile because stopWorker and destroyWorker read it from other threads to decide whether
     * to interrupt; it is true only during retry's sleep.
     */
    private volatile boolean sleeping;
    private boolean detectDone;
    /**
     * A detect worker sends its first 200 or 206 response to the detect callback, which returns
     * the slice to download; detectDone makes that happen once and lets later requests carry a
     * Range header.
     */
    private boolean detectWorker;
    /// record info
    private int redirectCount;
    private final int taskId;
    private final int workerId;
    /// url info
    private String url;
    /**
     * Byte range this worker writes; null means the body is written from offset 0 with no range
     * checks.
     */
    private DownloadSlice slice;
    static {
        retryErrorCodes.add(1025);
        retryErrorCodes.add(1036);
        retryErrorCodes.add(1053);
        retryErrorCodes.add(1054);
        retryErrorCodes.add(1035);
    }

    /**
     * The configurator is created once here, so its retry state is shared by every request run
     * makes over the worker's life.
     */
    protected DownloadWorker(
            String url,
            DownloadTask task,
            IDownloadConfig config,
            IDownloadFileWriter writer,
            DownloadSlice slice,
            boolean isDetectWorker
    ) {
        this.url = url;
        this.taskId = task.getTaskId();
        this.detectWorker = isDetectWorker;
        this.task = task;
        this.config = config;
        this.connConfigurator = config.createDownloadConnConfigurator();
        this.workerId = workerIdSeq.incrementAndGet();
        this.fileWriter = writer;
        this.slice = slice;

        DLogger.d(TAG, "DownloadWorker() called with: TASK_ID=[" + taskId + "], "
                + "WORKER_ID=[" + workerId + "], slice=[" + slice + "], isDetectWorker=[" + isDetectWorker + "]");
        runPath.markStart();
        runPath.path(workerId).now().path("-CW", false, slice, isDetectWorker);
        summaryBuilder.workerId(workerId);
        // Range is recorded now so that a summary taken before any detect step still shows it.
        if (slice != null) {
            summaryBuilder
                    .rangeLeft(slice.getRangeLeft())
                    .rangeRight(slice.getRangeRight());
        }
    }

    /**
     * Callbacks are cleared first, so no result, progress or slice error is delivered after
     * destruction; the interrupt fires only while retry is sleeping.
     */
    @Override
    public void destroyWorker() {
        DLogger.d(TAG, "[DESTROY_WORKER] TASK_ID=[" + taskId + "], workerId=[" + workerId + "]");
        runPath.path("-DW", true);
        resultCallback = null;
        progressCallback = null;
        detectCallback = null;
        markDestroyed();

        if (connection != null) {
            connection.release();
        }
        if (sleeping && workerThread != null)
            workerThread.interrupt();
    }

    private void markDestroyed() {
        destroyed = true;
    }

    @Override
    public DownloadResult getResult() {
        return result;
    }

    @Override
    public DownloadWorkerSummary getSummary() {
        return summaryBuilder.build();
    }

    @Override
    public int getWorkerId() {
        return workerId;
    }

    @Override
    public StringBuffer getWorkerRunPath() {
        return runPath.getRunPath();
    }

    @Override
    public void run() {
        workerThread = Thread.currentThread();
        startTime = SystemClock.elapsedRealtime();
        runPath.path("-RUN", true);

        DLogger.d(TAG, "[RUNNING] TASK_ID=[" + taskId + "], workerId = [" + workerId + "], thread = [" + workerThread.getName() + "], startTime =[" + startTime + "]");
        started = true;
        IDownloadConnection conn;
        while (!stopped && !destroyed) {
            // The limit is checked before the request: with a maximum of 3, the fourth redirect
            // raises the count to 4, and the next pass fails with 1037 without sending.
            if (redirectCount > config.getMaxRedirectTimes()) {
                markFailed(1037, null);
                break;
            }
            // Checked before every request, not only after errors, so an exhausted retry budget
            // ends the worker with 1039.
            if (!connConfigurator.canRetry()) {
                markFailed(1039, null);
                break;
            }
            conn = config.newConnect(url);
            // Configured afresh each pass so the request picks up the current url, the timeouts
            // and whether a Range header applies after detection.
            configureConnection(conn);
            // Stored in the field so stopWorker and destroyWorker can release it from another
            // thread.
            connection = conn;
            int errorCode = 0;
            String errorMessage = null;
            try {
                /// 发送请求
                DLogger.d(TAG, "[ >>> REQ >>> ] TASK_ID=[" + taskId + "], workerId = [" + workerId + "], url = [" + url + "]");
                DLogger.d(TAG, "[ >>> REQ >>> ] TASK_ID=[" + taskId + "], headers=[" + conn.getRequestHeaders() + "]");
                runPath.path("-REQ", true, conn.getRequestHeaders());

                long connectStartTime = SystemClock.elapsedRealtime();
                IDownloadConnection.IResponse response = conn.execute();
                // Connect time is summed over all attempts, including redirects and retries.
                summaryBuilder.addConnectTime(SystemClock.elapsedRealtime() - connectStartTime);

                if (null == response) {
                    markFailed(1038, null);
                    break;
                }
                int code = response.getResponseCode();
                runPath.path("-RSP", true, code, response.getResponseHeaders());
                DLogger.d(TAG, "[ <<< RSP <<< ] TASK_ID=[" + taskId + "], workerId = [" + workerId + "], httpCode = [" + code + "]");
                DLogger.d(TAG, "[ <<< RSP <<< ] TASK_ID=[" + taskId + "], headers=[" + response.getResponseHeaders() + "]");

                // A redirect only swaps the url and loops; the next pass checks the redirect limit
                // again.
                if (Utils.isRedirect(code)) {
                    /// redirect
                    redirectCount++;
                    url = response.getRedirectLocation();
                    runPath.path("-302", false, url);
                    summaryBuilder.redirectTimes(redirectCount);
                    DLogger.d(TAG, "[REDIRECT] TASK_ID=[" + taskId + "], workerId = [" + workerId + "], location = [" + url + "]");
                } else {
                    // Only 200 and 206 are written; any other status becomes the error code
                    // itself, e.g. a 404 fails with code 404 and is not retried.
                    if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                        handleResponse(code, response);
                    } else {
                        markFailed(code, null);
                        break;
                    }
                }
            } catch (Exception ex) {
                DLogger.e(TAG, "ERR [run]", ex);
                // Exceptions, including those rethrown by handleResponse, are mapped to an error
                // code that handleError then retries or fails on.
                errorCode = DownloadErrorUtils.exp2ErrorCode(ex);
                errorMessage = DownloadErrorUtils.extraErrorMessage(ex);
            } finally {
                // Runs on every path, including the break statements in the try block, since
                // finally completes before break leaves the loop.
                conn.release();
            }
            // Errors are handled after release, so the retry sleep holds no open connection.
            if (errorCode != 0) {
                handleError(errorCode, errorMessage);
            }
            // finished is set only by markSuccess or markFailed; a slice check error or a retry
            // leaves it false, so the loop sends another request.
            if (finished) {
                break;
            }
        }
        // A stop overrides whatever result was set, success included.
        if (stopped) {
            markCancelled();
        }
        // A destroyed worker reports nothing; its callbacks are already cleared.
        if (!destroyed) {
            notifyResult(result);
        }
    }

    /**
     * Either hands the response to the detect callback or checks it against the slice, then copies
     * the body through the cache buffer into the file writer, ending in markSuccess.
     */
    private void handleResponse(int code, IDownloadConnection.IResponse response) throws Exception {
        if (stopped) return;
        IDownloadDetectCallback detectCb = detectCallback;
        // The body of this same response is then written using the slice the callback returned,
        // without the 206 checks below.
        if (detectWorker && detectCb != null && !detectDone) {
            slice = detectCb.onDownloadDetectResult(this, response, url);
            detectDone = true;
            runPath.path("-DO_SLICE", true, slice);

            if (slice != null) {
                summaryBuilder
                        .rangeLeft(slice.getRangeLeft())
                        .rangeRight(slice.getRangeRight());
            }
        } else if (slice != null) {
            /// 验证
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                // Each mismatch reports 1040 to the result callback and returns without writing or
                // setting a result.
                notifySliceError(1040, "HttpStatus Code is NOT 206");
                return ;
            }
            // For a slice 100-199 the request sent Range bytes=100-199, so the lowercased
            // Content-Range must contain bytes 100-199, and a value such as bytes 100-199/5000
            // passes because this is a substring test.
            String contentRangeHeader = response.getResponseHeader("Content-Range");
            if (TextUtils.isEmpty(contentRangeHeader)) {
                notifySliceError(1040, "No Content-Range Header");
                return ;
            }
            String requestContentRange = "bytes " + slice.getRangeLeft() + "-" + slice.getRangeRight();
            if (!contentRangeHeader.toLowerCase().contains(requestContentRange)) {
                notifySliceError(1040, "Content-Range error:[" + contentRangeHeader + "], should:[" + requestContentRange + "]");
                return ;
            }
            // The body length must equal slice.getLength() exactly, or nothing is written.
            long contentLength = Utils.parseContentLength(response.getResponseHeader("Content-Length"));
            if (contentLength != slice.getLength()) {
                notifySliceError(1040, "Content-Length error:[" + contentLength + "], should:[" + slice.getLength() + "]");
                return;
            }
        }

        // Checked again after detection and validation, so a stop or destroy arriving meanwhile
        // skips the write.
        if (stopped || destroyed) return;

        /// RESPONSE OK
        runPath.path("-H_RSP", true);
        IDownloadCache cache = config.getDownloadCache();
        DLogger.d(TAG, "[WRITE] TASK_ID=[" + taskId + "], workerId = [" + workerId + "], slice = [" + slice + "]");
        try {
            long totalBytes = 0;
            // Writes start at the slice's left bound, or at 0 for a whole-file download, and
            // advance by each chunk written.
            long writeOffset = slice != null ? slice.getRangeLeft() : 0;
            IDownloadProgressCallback progressCb = progressCallback;
            DownloadBuffer buffer = cache.requireBuffer(workerId);
            int realRead;
            boolean isMultiSlice = slice != null;
            // -1 is passed as the read bound for a whole-file download; for a slice the bound
            // starts at slice.getLength().
            long maxRead = isMultiSlice ? slice.getLength() : -1L;
            runPath.path("-WRITE", false);
            long startTime = SystemClock.elapsedRealtime();
            while (!stopped && !destroyed) {
                // read returns -1 at end of stream, which ends the loop, and 0 when nothing was
                // read, which loops again.
                realRead = buffer.read(response.getInputStream(), maxRead);
                if (realRead == -1) break;
                if (realRead == 0) continue;
                if (stopped || destroyed) break;
                DownloadDebug.beginSection("write_bytes");
                long writeStart = SystemClock.elapsedRealtime();
                // The count returned by the writer, not realRead, drives offsets, slice progress
                // and progress callbacks.
                int written = fileWriter.write(buffer.getBuffer(), writeOffset);
                summaryBuilder.addWriteTime(SystemClock.elapsedRealtime() - writeStart);
                DownloadDebug.endSection();
                totalBytes += written;
                if (isMultiSlice) {
                    slice.increase(written);
                    if (progressCb != null)
                        progressCb.onDownloadSliceUpdate(workerId, slice);

                    // On completion the loop ends before writeOffset advances or the buffer is
                    // cleared; the finally block still returns the buffer.
                    if (slice.isSliceDone()) {
                        DLogger.d(TAG, "[SLICE_DONE] TASK_ID=[" + taskId + "], workerId = [" + workerId + "], slice = [" + slice + "]");
                        if (progressCb != null)
                            progressCb.onDownloadProgressChanged(workerId, written);
                        runPath.path("-SLICE_DONE", true, slice);
                        break;
                    }
                    // The read bound is refreshed from the slice after increase, so the next read
                    // follows its updated length.
                    maxRead = slice.getLength();
                }
                writeOffset += written;
                if (progressCb != null)
                    progressCb.onDownloadProgressChanged(workerId, written);
                buffer.clear();
            }
            runPath.path("-TOTAL", true, totalBytes);
            // Success is marked only when the stream ended or the slice completed with no stop or
            // destroy.
            if (!stopped && !destroyed) {
                long totalTime = SystemClock.elapsedRealtime() - startTime;
                summaryBuilder
                        .readTime(buffer.getTotalTime());
                if (totalTime > 0) {
                    // Bytes per millisecond: 5,000,000 bytes in 2,000 ms gives 2,500; the guard
                    // avoids dividing by zero on instant transfers.
                    summaryBuilder.avgSpeed(totalBytes / totalTime);
                }
                markSuccess();
            }
        } catch (Exception ex) {
            // While stopped, an exception is swallowed, so run records no error and later marks
            // the cancel; otherwise it is rethrown for run to map.
            if (!stopped) {
                DLogger.e(TAG, "ERR [handleResponse]", ex);
                throw ex;
            }
        } finally {
            // Returns the per-worker buffer and flushes the writer whether the copy succeeded or
            // threw.
            cache.remandBuffer(workerId);
            fileWriter.flush();
        }
    }

    @Override
    public void setDownloadDetectCallback(IDownloadDetectCallback callback) {
        detectCallback = callback;
    }

    @Override
    public void setDownloadProgressCallback(IDownloadProgressCallback callback) {
        progressCallback = callback;
    }

    @Override
    public void setDownloadResultCallback(IDownloadResultCallback callback) {
        resultCallback = callback;
    }

    /**
     * If run has not started, the cancel result is set at once; otherwise run sets it when its
     * loop sees the flag.
     */
    @Override
    public void stopWorker(PauseReason reason) {
        DLogger.d(TAG, "stopWorker() TASK_ID=[" + taskId + "], workerId=[" + workerId + "]");
        stopped = true;
        pauseReason = reason;
        runPath.path("-SW", true, reason);
        if (!started) markCancelled();
        if (connection != null) {
            connection.release();
        }
        if (sleeping && workerThread != null)
            workerThread.interrupt();
    }

    /**
     * Sets finished so run's loop ends, and stores the code and message in the result.
     */
    private void markFailed(int errorCode, String errorMsg) {
        finished = true;
        result = new DownloadResult(5,
                new DownloadErrorDetail(errorCode, errorMsg));
        runPath.path("-FAILED", true, errorCode, errorMsg);
        DLogger.d(TAG, "[FAILED] called with: TASK_ID=[" + taskId + "]"
                + ", workerId=[" + workerId + "], result=[" + result + "]");
    }

    /**
     * totalTime uses the field startTime set in run, not the local one in handleResponse, so it
     * covers redirects, retries and connecting as well as writing.
     */
    private void markSuccess() {
        finished = true;
        result = new DownloadResult(3);
        runPath.path("-SUCCESS", true);
        long totalTime = SystemClock.elapsedRealtime() - startTime;
        summaryBuilder.totalTime(totalTime);
        DLogger.d(TAG, "[SUCCESS] called with: TASK_ID=[" + taskId + "]," +
                " workerId=[" + workerId + "], result=[" + result + "], " +
                "usedTime=[" + totalTime + "]");
    }

    /**
     * Does not set finished; a stopped worker leaves its loops through the stopped flag instead.
     */
    private void markCancelled() {
        result = new DownloadResult(6, pauseReason);
        runPath.path("-CANCEL", true, pauseReason);
        DLogger.d(TAG, "[CANCEL] called with: TASK_ID=[" + taskId + "]" +
                ", workerId = [" + workerId + "], result = [" + result + "]");
    }

    private void configureConnection(IDownloadConnection conn) {
        conn.setRequestInterceptor(config.getRequestInterceptor());
        /// 配置超时
        conn.setConnectTimeout(connConfigurator.getConnectTimeout());
        conn.setReadTimeout(connConfigurator.getReadTimeout());

        conn.setReferer(task.getReferer());
        String cookie = task.getCookie();
        // An empty cookie or the value "-1" means no Cookie header is set.
        if (!TextUtils.isEmpty(cookie) && !cookie.equals("-1")) {
            conn.setCookie(cookie);
        }
        /// POST
        if (task.isPostMethod()) {
            conn.setRequestMethod("POST");
            conn.setPostData(task.getPostData());
        } else {
            conn.setRequestMethod("GET");
        }
        /// Range
        if (detectWorker && !detectDone) {
            conn.removeHeader("Range");
        } else if (slice != null) {
            conn.addHeader("Range", "bytes=" + slice.getRangeLeft() + "-" + slice.getRangeRight());
        }
        /// Host
        boolean isLocalDirectly = task.getStage() == 2;
        if (isLocalDirectly) {
            conn.addHeader("Host", task.getHost());
        } else {
            conn.removeHeader("Host");
        }
    }

    private void notifySliceError(int errorCode, String message) {
        runPath.path("-SLICE_ERR", true, errorCode, message);
        // The callback is read into a local because destroyWorker may null the field from another
        // thread.
        IDownloadResultCallback resultCb = resultCallback;
        if (resultCb != null)
            resultCb.onTryDownloadSliceError(this, new DownloadErrorDetail(errorCode, message));
    }

    private void handleError(int errorCode, String errorMessage) {
        if (stopped) return;
        DLogger.d(TAG, "[HDL_ERR] called with: TASK_ID=[" + taskId + "]"
                + ", workerId=[" + workerId + "], err=[" + errorCode + "]"
                + ", msg=[" + errorMessage + "]");
        // List membership decides the path: a listed code sleeps and lets run try again; anything
        // else fails the worker at once.
        if (retryErrorCodes.contains(errorCode)) {
            retry();
        } else {
            markFailed(errorCode, errorMessage);
        }
    }

    private void retry() {
        if (stopped) return;
        // Checked again here because run checks canRetry only before a request, not between an
        // error and the sleep.
        if (!connConfigurator.canRetry()) {
            markFailed(1039, null);
            return;
        }
        // Advances the configurator's retry count and returns the delay for this attempt.
        long sleepTime = connConfigurator.retryAndGetSleepTime();
        runPath.path("-RETRY", true, redirectCount, sleepTime);
        DLogger.d(TAG, "[RETRY] TASK_ID=[" + taskId + "]"
                + ", workerId=[" + workerId + "], retry=[" + connConfigurator.getCurrentRetryTime() + "]"
                + ", sleep=[" + sleepTime + "]");
        try {
            sleeping = true;
            summaryBuilder
                    .addSleepTime(sleepTime)
                    .addRetryTimes();
            // stopWorker or destroyWorker interrupt this sleep; the exception is printed and retry
            // returns, so run's loop sees the flag and exits.
            Thread.sleep(sleepTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sleeping = false;
    }

    private void notifyResult(DownloadResult result) {
        // The callback is copied into a local so that a concurrent destroyWorker cannot null it
        // between the check and the call.
        IDownloadResultCallback resultCb = resultCallback;
        if (resultCb != null && result != null) {
            resultCb.onDownloadResult(workerId, result);
        }
    }
}

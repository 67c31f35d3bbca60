/*
 * Runs a real download on the JVM through Robolectric. A detect worker fetches the URL, and where
 * the server sends Accept-Ranges: bytes and a length of at least 2, its callback starts a second
 * worker for the upper half and keeps the lower half itself. Both write through one shared file
 * writer, and once every thread is joined each worker's summary and run path are printed.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;
import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.PauseReason;
import com.tencent.mtt.browser.download.engine.config.DownloadConfig;
import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;
import com.tencent.mtt.browser.download.engine.utils.Utils;
import com.tencent.mtt.browser.download.engine.writer.DownloadFileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads -Durl into -Dout, in two slices where the server takes ranges:
 * mvn -q test -Dtest=DownloadExample -Durl=URL -Dout=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    private final DownloadConfig config = new DownloadConfig();
    private final DownloadTask task = new DownloadTask(1);
    /**
     * Copy-on-write because the detect worker's thread adds to these while the test thread walks
     * them.
     */
    private final List<DownloadWorker> workers = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();

    private final IDownloadResultCallback resultCallback = new IDownloadResultCallback() {
        @Override
        public void onTryDownloadSliceError(IDownloadWorker worker, DownloadErrorDetail errorDetail) {
            System.out.println("worker " + worker.getWorkerId() + " slice error: " + errorDetail);
            // Stopping here ends the worker with a cancelled result; the tests see no bytes
            // written in that case.
            worker.stopWorker(PauseReason.MANUAL);
        }

        @Override
        public void onDownloadResult(int workerId, DownloadResult result) {
            System.out.println("worker " + workerId + " result: " + result);
        }
    };

    private void start(DownloadWorker worker) {
        worker.setDownloadResultCallback(resultCallback);
        Thread thread = new Thread(worker);
        workers.add(worker);
        threads.add(thread);
        thread.start();
    }

    @Test
    public void download() throws Exception {
        String url = System.getProperty("url");
        File out = new File(System.getProperty("out"));
        // The writer does not truncate, so leftovers from an earlier run would remain past the new
        // end.
        out.delete();
        try (DownloadFileWriter writer = new DownloadFileWriter(out)) {
            DownloadWorker detectWorker = new DownloadWorker(url, task, config, writer, null, true);
            detectWorker.setDownloadDetectCallback((worker, response, responseUrl) -> {
                long length = Utils.parseContentLength(response.getResponseHeader("Content-Length"));
                // Without range support, or with an unknown length of -1, null makes the detect
                // worker take the whole body.
                if (!"bytes".equals(response.getResponseHeader("Accept-Ranges")) || length < 2) {
                    return null;
                }
                // Length 1001 gives half 500: this worker keeps 0-499 and the new one fetches
                // 500-1000.
                long half = length / 2;
                start(new DownloadWorker(responseUrl, task, config, writer, new DownloadSlice(half, length - 1), false));
                return new DownloadSlice(0, half - 1);
            });
            start(detectWorker);
            // The detect worker adds the second worker before it ends, so joining in order sees both.
            for (int i = 0; i < threads.size(); i++) {
                threads.get(i).join();
            }
        }
        for (DownloadWorker worker : workers) {
            System.out.println(worker.getSummary());
            System.out.println("run path: " + worker.getWorkerRunPath());
        }
        System.out.println(out + ": " + out.length() + " bytes");
    }
}

/*
 * Drives DownloadWorker against a local com.sun HttpServer serving 300 KiB of seeded random bytes,
 * then checks the written file, the requests seen, callbacks, results and summaries. The handler
 * records each request's Range, method, headers and body, and the path picks its behavior:
 * redirect chains, full bodies, ranges with a faulty or missing Content-Range or length, and 404.
 * A Recorder stands in for the caller and stops a worker on any slice error, so those cases end
 * cancelled. Each test gets a fresh server, temp file and shared file writer.
 */
package com.tencent.mtt.browser.download.engine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;
import com.tencent.mtt.browser.download.engine.DownloadTask;
import com.tencent.mtt.browser.download.engine.PauseReason;
import com.tencent.mtt.browser.download.engine.config.DownloadConfig;
import com.tencent.mtt.browser.download.engine.network.IDownloadConnection;
import com.tencent.mtt.browser.download.engine.slice.DownloadSlice;
import com.tencent.mtt.browser.download.engine.writer.DownloadFileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {
    /**
     * 307200 bytes, several times the 64 KiB buffer, so a download takes many reads.
     */
    private static final int SIZE = 300 * 1024;
    private static final byte[] DATA = new byte[SIZE];

    static {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(DATA);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    /**
     * Range header of each request, in arrival order.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Volatile: written on the server's thread and read on the test thread.
     */
    private volatile String lastMethod;
    private volatile Headers lastHeaders;
    private volatile byte[] lastBody;
    /**
     * One config, so all workers in a test share its buffer cache and interceptor.
     */
    private final DownloadConfig config = new DownloadConfig();
    private final DownloadTask task = new DownloadTask(1);
    private File file;
    private DownloadFileWriter writer;

    /** The caller's side: records what the worker reports, and stops a worker on a slice error. */
    private static class Recorder implements IDownloadResultCallback, IDownloadProgressCallback {
        final List<DownloadResult> results = new CopyOnWriteArrayList<>();
        final List<Integer> sliceErrors = new CopyOnWriteArrayList<>();
        final List<String> sliceUpdates = new CopyOnWriteArrayList<>();
        final AtomicLong progress = new AtomicLong();

        @Override
        public void onTryDownloadSliceError(IDownloadWorker worker, DownloadErrorDetail errorDetail) {
            // Stopping from inside the callback is what turns each bad slice response into status
            // 6 in the tests.
            sliceErrors.add(errorDetail.errorCode);
            worker.stopWorker(PauseReason.MANUAL);
        }

        @Override
        public void onDownloadResult(int workerId, DownloadResult result) {
            results.add(result);
        }

        @Override
        public void onDownloadSliceUpdate(int workerId, DownloadSlice slice) {
            sliceUpdates.add(slice.toString());
        }

        @Override
        public void onDownloadProgressChanged(int workerId, long bytes) {
            // Sums the per-call counts, so a full run adds up to the bytes written.
            progress.addAndGet(bytes);
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        file = folder.newFile();
        // One writer per test, shared by its workers and closed in tearDown.
        writer = new DownloadFileWriter(file);
    }

    @After
    public void tearDown() throws IOException {
        writer.close();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // String.valueOf stores a missing header as the string "null".
        ranges.add(String.valueOf(range));
        lastMethod = exchange.getRequestMethod();
        lastHeaders = exchange.getRequestHeaders();
        // The whole body is read so the POST test can compare what was sent.
        lastBody = exchange.getRequestBody().readAllBytes();
        Headers headers = exchange.getResponseHeaders();
        if (path.startsWith("/redirect/")) {
            // /redirect/5 answers Location 4, resolved to /redirect/4, down to /redirect/1
            // answering /file: five hops, while /redirect/6 takes six.
            int left = Integer.parseInt(path.substring("/redirect/".length()));
            // Relative locations, resolved against the request URL
            headers.add("Location", left > 1 ? String.valueOf(left - 1) : "/file");
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/file") && range == null || path.equals("/full")) {
            send(exchange, 200, DATA, DATA.length);
        } else if (range != null) {
            // Expects bytes=a-b with both ends; bytes=10-19 sends the 10 bytes from 10 to 19.
            String[] ends = range.substring("bytes=".length()).split("-");
            int from = Integer.parseInt(ends[0]);
            int to = Integer.parseInt(ends[1]);
            byte[] body = Arrays.copyOfRange(DATA, from, to + 1);
            if (path.equals("/badrange")) {
                // Advertises a start one past the one asked for, while the body still starts at
                // from.
                from++;
            }
            if (!path.equals("/norange")) {
                headers.add("Content-Range", "bytes " + from + "-" + to + "/" + SIZE);
            }
            // Length 0 sends the body chunked, with no Content-Length
            send(exchange, 206, body, path.equals("/nolength") ? 0 : body.length);
        } else {
            // Anything else, such as /missing, is a 404 with no body.
            send(exchange, 404, new byte[0], -1);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body, long length) throws IOException {
        // Length -1 means no body, 0 a chunked body, and a positive value a fixed Content-Length.
        exchange.sendResponseHeaders(code, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } catch (IOException ignored) {
            // the worker may close the connection early
        }
    }

    private DownloadWorker newWorker(String url, DownloadSlice slice, boolean detect) {
        // Every worker shares the test's task, config and writer, and reports to the one recorder.
        DownloadWorker worker = new DownloadWorker(url, task, config, writer, slice, detect);
        worker.setDownloadResultCallback(recorder);
        worker.setDownloadProgressCallback(recorder);
        return worker;
    }

    private static Thread start(DownloadWorker worker) {
        Thread thread = new Thread(worker);
        thread.start();
        return thread;
    }

    private static DownloadResult run(DownloadWorker worker) throws InterruptedException {
        // Waits at most 20 seconds before reading the result.
        start(worker).join(20000);
        return worker.getResult();
    }

    private static int closedPort() throws IOException {
        // The port is freed on return, so connecting to it is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void assertFailed(DownloadResult result, int errorCode) {
        assertEquals(5, result.status);
        assertEquals(errorCode, result.errorDetail.errorCode);
    }

    @Test
    public void detectWorkerWritesWholeFile() throws Exception {
        DownloadWorker worker = newWorker(base + "/file", null, true);
        List<String> detected = new CopyOnWriteArrayList<>();
        worker.setDownloadDetectCallback((w, response, url) -> {
            detected.add(url + " " + response.getResponseHeader("Content-Length"));
            return null;
        });

        DownloadResult result = run(worker);

        assertEquals(3, result.status);
        // The callback sees the URL and the server's Content-Length, 307200.
        assertEquals(Arrays.asList(base + "/file " + SIZE), detected);
        // Exactly one request, sent without a Range header.
        assertEquals(Arrays.asList("null"), ranges);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals(SIZE, recorder.progress.get());
        assertEquals(Arrays.asList(result), recorder.results);
    }

    @Test
    public void sliceWorkersAssembleOneFile() throws Exception {
        // 102403 is not a multiple of the 64 KiB buffer, so the halves end mid-buffer; two threads
        // write one file through the shared writer.
        int half = 100 * 1024 + 3;
        DownloadSlice first = new DownloadSlice(0, half - 1);
        DownloadSlice second = new DownloadSlice(half, SIZE - 1);
        Thread one = start(newWorker(base + "/file", first, false));
        Thread two = start(newWorker(base + "/file", second, false));
        one.join(20000);
        two.join(20000);

        assertEquals(2, recorder.results.size());
        for (DownloadResult result : recorder.results) {
            assertEquals(3, result.status);
        }
        assertTrue(ranges.containsAll(Arrays.asList("bytes=0-" + (half - 1), "bytes=" + half + "-" + (SIZE - 1))));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertTrue(first.isSliceDone() && second.isSliceDone());
        // A finished first slice reports rangeLeft past rangeRight, (102403-102402).
        assertTrue(recorder.sliceUpdates.contains("(" + half + "-" + (half - 1) + ")"));
        assertEquals(SIZE, recorder.progress.get());
    }

    @Test
    public void detectCallbackSliceLimitsTheWrite() throws Exception {
        DownloadWorker worker = newWorker(base + "/file", null, true);
        // The returned slice 0-999 caps the 200 body at 1000 bytes.
        worker.setDownloadDetectCallback((w, response, url) -> new DownloadSlice(0, 999));

        assertEquals(3, run(worker).status);
        assertArrayEquals(Arrays.copyOf(DATA, 1000), Files.readAllBytes(file.toPath()));
        assertEquals(1000, recorder.progress.get());
    }

    @Test
    public void sliceResponseErrorsReachTheCallback() throws Exception {
        // Each path breaks a range response a different way: a 200 full body, no Content-Range, a
        // shifted start, or chunked with no length.
        for (String path : new String[]{"/full", "/norange", "/badrange", "/nolength"}) {
            recorder.sliceErrors.clear();
            DownloadResult result = run(newWorker(base + path, new DownloadSlice(10, 19), false));

            // One slice error of code 1040 per path, then status 6 because the Recorder stops the
            // worker.
            assertEquals(path, Arrays.asList(1040), recorder.sliceErrors);
            assertEquals(path, 6, result.status);
        }
        // Nothing was written for any of them.
        assertEquals(0, file.length());
    }

    @Test
    public void redirectsFollowedUpToTheMaximum() throws Exception {
        DownloadWorker worker = newWorker(base + "/redirect/5", null, false);
        assertEquals(3, run(worker).status);
        assertEquals(5, worker.getSummary().redirectTimes);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));

        // /redirect/6 needs six hops, one over the cap of five, and fails with 1037.
        assertFailed(run(newWorker(base + "/redirect/6", null, false)), 1037);
    }

    @Test
    public void httpErrorFailsWithItsStatus() throws Exception {
        assertFailed(run(newWorker(base + "/missing", null, false)), 404);
    }

    @Test
    public void networkErrorsRetryThenFail() throws Exception {
        // Refused connections retry three times, sleeping 500, 1000 and 1500 ms, then fail with
        // 1039.
        DownloadWorker worker = newWorker("http://127.0.0.1:" + closedPort() + "/file", null, false);
        assertFailed(run(worker), 1039);
        DownloadWorkerSummary summary = worker.getSummary();
        assertEquals(3, summary.retryTimes);
        assertEquals(500 + 1000 + 1500, summary.sleepTime);

        // Not an IOException: no retry, the code and message come back at once
        config.setRequestInterceptor(connection -> {
            throw new IllegalStateException("boom");
        });
        worker = newWorker(base + "/file", null, false);
        DownloadResult result = run(worker);
        // 1000 is the code for any non-IO exception, and the message comes from extraErrorMessage.
        assertFailed(result, 1000);
        assertEquals("java.lang.IllegalStateException: boom", result.errorDetail.errorMsg);
        assertEquals(0, worker.getSummary().retryTimes);
    }

    @Test
    public void stopAndDestroy() throws Exception {
        DownloadWorker idle = newWorker(base + "/file", null, false);
        // Stopped before it runs: the result is already cancelled, and running it afterwards sends
        // no request.
        idle.stopWorker(PauseReason.MANUAL);
        assertEquals(6, idle.getResult().status);
        assertEquals(PauseReason.MANUAL, run(idle).pauseReason);
        assertTrue(ranges.isEmpty());

        String closed = "http://127.0.0.1:" + closedPort() + "/file";
        DownloadWorker sleeping = newWorker(closed, null, false);
        Thread thread = start(sleeping);
        // Waits for the first retry, so the stop comes while the worker is retrying.
        waitForRetry(sleeping);
        sleeping.stopWorker(PauseReason.MANUAL);
        thread.join(20000);
        assertEquals(6, sleeping.getResult().status);
        assertEquals(PauseReason.MANUAL, sleeping.getResult().pauseReason);

        // Earlier results are cleared so the check below sees only the destroyed worker.
        recorder.results.clear();
        DownloadWorker destroyed = newWorker(closed, null, false);
        thread = start(destroyed);
        waitForRetry(destroyed);
        destroyed.destroyWorker();
        thread.join(20000);
        assertFalse(thread.isAlive());
        // A destroyed worker ends its thread without reporting a result.
        assertTrue(recorder.results.isEmpty());
    }

    private static void waitForRetry(DownloadWorker worker) throws InterruptedException {
        // Polls every 10 ms and gives up after about 2 s.
        for (int i = 0; i < 200 && worker.getSummary().retryTimes == 0; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void requestCarriesTaskSettings() throws Exception {
        task.setPostMethod(true);
        task.setPostData("a=1".getBytes());
        task.setCookie("c=2");
        task.setReferer("http://referer.test/");
        // Stage 2 with a host makes the request carry that Host header instead of the URL's.
        task.setStage(2);
        task.setHost("host.test");
        config.setRequestInterceptor(connection -> connection.addHeader("X-Extra", "yes"));
        assertEquals(3, run(newWorker(base + "/file", null, false)).status);

        assertEquals("POST", lastMethod);
        assertArrayEquals("a=1".getBytes(), lastBody);
        assertEquals("c=2", lastHeaders.getFirst("Cookie"));
        assertEquals("http://referer.test/", lastHeaders.getFirst("Referer"));
        assertEquals("host.test", lastHeaders.getFirst("Host"));
        assertEquals("yes", lastHeaders.getFirst("X-Extra"));

        task.setPostMethod(false);
        // A cookie of -1 is expected to send no Cookie header at all.
        task.setCookie("-1");
        task.setStage(0);
        assertEquals(3, run(newWorker(base + "/file", null, false)).status);
        assertEquals("GET", lastMethod);
        assertNull(lastHeaders.getFirst("Cookie"));
        assertEquals(base.substring("http://".length()), lastHeaders.getFirst("Host"));
    }

    @Test
    public void summaryAndRunPathDescribeTheRun() throws Exception {
        // One redirect to /file, fetched as the range 100-199.
        DownloadWorker worker = newWorker(base + "/redirect/1", new DownloadSlice(100, 199), false);
        assertEquals(3, run(worker).status);

        DownloadWorkerSummary summary = worker.getSummary();
        assertEquals(worker.getWorkerId(), summary.workerId);
        assertEquals(100, summary.rangeLeft);
        assertEquals(199, summary.rangeRight);
        assertEquals(1, summary.redirectTimes);
        assertEquals(0, summary.retryTimes);
        String runPath = worker.getWorkerRunPath().toString();
        // The run path opens with the worker id and a time mark.
        assertTrue(runPath, runPath.startsWith(worker.getWorkerId() + "@"));
        // Step markers the run path must contain, the 302 hop among them.
        for (String step : new String[]{"-CW", "-RUN", "-REQ", "-RSP", "-302", "-WRITE", "-SLICE_DONE", "-TOTAL", "-SUCCESS"}) {
            assertTrue(step + " in " + runPath, runPath.contains(step));
        }
    }
}

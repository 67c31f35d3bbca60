/*
 * Exercises QBTimer under Robolectric by recording every callback as a string in a blocking queue,
 * then asserting on the order of those strings and the threads they name. Each test starts the
 * shared timer and drives it through start, loop, pause, message and stop calls. It reads events
 * either with a bounded wait (next) or by proving that nothing arrives (assertQuiet). Delays are
 * moved forward with ShadowSystemClock rather than real time, so the tests expect scheduled ticks
 * and delayed messages only after advanceBy.
 */
package com.tencent.mtt.qbgl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QBTimerTest {
    /**
     * Shared sink for callback strings. LinkedBlockingQueue lets the timer thread add while the
     * test thread polls with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final QBTimer.QBTimerCallback callback = new QBTimer.QBTimerCallback() {
        @Override
        public void onTimerStart(QBTimer t) {
            // The thread name is recorded so assertions can check that the callback ran on the
            // thread named after the timer.
            events.add("start on " + Thread.currentThread().getName());
        }

        @Override
        public void onTimerStop(QBTimer t) {
            events.add("stop on " + Thread.currentThread().getName());
        }

        @Override
        public void onTimerLooping(QBTimer t) {
            events.add("loop");
        }

        @Override
        public void onTimerMessage(QBTimer t, int msgId, Map<String, Object> params) {
            events.add("msg " + msgId + " " + params + " on " + Thread.currentThread().getName());
        }
    };

    private QBTimer newTimer(String name) {
        QBTimer timer = new QBTimer(name);
        timer.setCallback(callback);
        return timer;
    }

    private final QBTimer timer = newTimer("qb-timer");

    /**
     * Waits up to five seconds and returns null on timeout, so a missing event fails the following
     * assertEquals instead of hanging the test.
     */
    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * A 100 ms poll that must come back empty. It shows that nothing fires before the clock is
     * advanced, while paused, or after a removal or stop.
     */
    private void assertQuiet() throws InterruptedException {
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void startAndStopRunCallbacksOnTheTimerThread() throws Exception {
        timer.startTimer(true);
        // A plain poll with no wait works here because startTimer(true) is expected to return only
        // after onTimerStart has run. The false form below needs next() instead.
        assertEquals("start on qb-timer", events.poll());
        timer.stopTimer(true);
        assertEquals("stop on qb-timer", events.poll());

        QBTimer other = newTimer("other-timer");
        other.startTimer(false);
        assertEquals("start on other-timer", next());
        other.stopTimer(false);
        assertEquals("stop on other-timer", next());
    }

    @Test
    public void blockingStopReturnsWhenAnotherThreadStopsWithoutBlocking() throws Exception {
        timer.startTimer(true);
        CountDownLatch hold = new CountDownLatch(1);
        timer.sendRunnable(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        Thread stopper = new Thread(() -> timer.stopTimer(true));
        stopper.setDaemon(true);
        stopper.start();
        // Spins until the stopper is parked inside its blocking stopTimer, so the non-blocking
        // stop below runs while a waiter is already in place.
        while (stopper.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        timer.stopTimer(false);
        hold.countDown();
        // The join is bounded to five seconds. A stopper still alive afterwards means the blocking
        // stop never returned once the held runnable was released.
        stopper.join(5000);
        assertFalse(stopper.isAlive());
    }

    @Test
    public void loopTicksAtItsIntervalAndPauses() throws Exception {
        timer.startTimer(true);
        events.clear();
        // An interval of 0.0005 is expected to be rejected, and pausing when no loop is running
        // also returns false.
        assertFalse(timer.startLooping(0.0005f));
        assertFalse(timer.pauseLooping(false));

        assertTrue(timer.startLooping(0.05f));
        assertTrue(timer.isLooping());
        // The first tick arrives without advancing the clock. The second needs the 50 ms advance,
        // which matches the 0.05 interval read as seconds.
        assertEquals("loop", next());
        assertQuiet();
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        assertEquals("loop", next());

        assertTrue(timer.pauseLooping(true));
        assertTrue(timer.isPaused());
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // While paused, 200 ms of clock time, four intervals, must produce no tick.
        assertQuiet();
        assertTrue(timer.pauseLooping(false));
        assertTrue(timer.isLooping());
        assertEquals("loop", next());

        assertTrue(timer.stopLooping());
        assertFalse(timer.isLooping() || timer.isPaused());
        assertEquals(0f, timer.getInterval(), 0f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertQuiet();
        timer.stopTimer(true);
    }

    @Test
    public void messagesReachTheTimerThread() throws Exception {
        timer.startTimer(true);
        events.clear();
        Map<String, Object> params = Collections.singletonMap("k", "v");

        timer.sendMessage(3, params, true);
        assertEquals("msg 3 {k=v} on qb-timer", events.poll());
        timer.sendMessage(4, params);
        assertEquals("msg 4 {k=v} on qb-timer", next());
        timer.sendRunnable(() -> events.add("run on " + Thread.currentThread().getName()));
        assertEquals("run on qb-timer", next());

        // Three messages are each delayed by 100. removeAllMessage(7) drops only id 7, so after
        // the advance 5 arrives with null params, then 6, then nothing.
        timer.sendMessage(5, 100);
        timer.sendMessage(6, params, 100);
        timer.sendMessage(7, 100);
        timer.removeAllMessage(7);
        assertQuiet();
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertEquals("msg 5 null on qb-timer", next());
        assertEquals("msg 6 {k=v} on qb-timer", next());
        assertQuiet();
        timer.stopTimer(true);
    }
}

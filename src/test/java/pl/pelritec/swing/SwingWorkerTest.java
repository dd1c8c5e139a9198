package pl.pelritec.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SwingWorkerTest {

    @Test
    void requestCancelStopsTheLoopAndDoneRunsAfterIt() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger stepsAtDone = new AtomicInteger(-1);
        AtomicInteger steps = new AtomicInteger();
        SwingWorker<Integer, Object> worker = new SwingWorker<Integer, Object>() {
            @Override
            protected Integer doInBackground() throws Exception {
                started.countDown();
                while (!isCancelRequested()) {
                    steps.incrementAndGet();
                    Thread.sleep(5);
                }
                return steps.get();
            }

            @Override
            protected void done() {
                stepsAtDone.set(steps.get());
                done.countDown();
            }
        };
        worker.execute();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        worker.requestCancel();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The job was not interrupted: it finished its loop and its result is readable.
        assertEquals(stepsAtDone.get(), worker.get());
        assertTrue(worker.isCancelRequested());
    }
}

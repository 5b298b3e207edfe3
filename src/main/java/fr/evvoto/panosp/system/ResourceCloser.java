/*
 * Closes an AutoCloseable or shuts down an ExecutorService; anything else, null included, throws
 * IllegalArgumentException. AutoCloseable is checked first, so an executor that is also
 * AutoCloseable is closed through its own close method.
 */
package fr.evvoto.panosp.system;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ResourceCloser {
    public static void close(Object resource) throws Exception {
        if (resource instanceof AutoCloseable autoCloseable) {
            autoCloseable.close();
        } else if (resource instanceof ExecutorService executorService) {
            closeExecutor(executorService);
        } else {
            rejectUnknown(resource);
        }
    }

    /**
     * Skips the common pool, since shutting it down has no effect and waiting for it would block.
     * Otherwise it blocks until the executor terminates, waiting in one-day slices. The first
     * interrupt switches to shutdownNow and keeps waiting, and the thread's interrupt status is
     * restored before returning.
     */
    public static void closeExecutor(ExecutorService executor) {
        if (executor == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = executor.isTerminated();
        if (!terminated) {
            executor.shutdown();
            boolean interrupted = false;
            while (!terminated) {
                try {
                    terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    // Later interrupts only continue the wait; shutdownNow is issued once.
                    if (!interrupted) {
                        executor.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void rejectUnknown(Object resource) {
        throw new IllegalArgumentException();
    }
}

package com.company.util.worker;

import java.util.concurrent.TimeUnit;

public interface DataChannelAvailabilityChecker {

    long CHECK_STEP_MILLIS = 100L;

    boolean dataChannelCanBeReachable();

    /**
     * Sleeps for the given time in short steps and returns early once the data channel can no
     * longer be reached.
     */
    default void sleepCheckingDataChannelAvailability(TimeUnit timeUnit, long timeout) {
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        try {
            long left;
            while (dataChannelCanBeReachable() && (left = deadline - System.nanoTime()) > 0) {
                TimeUnit.NANOSECONDS.sleep(Math.min(left, TimeUnit.MILLISECONDS.toNanos(CHECK_STEP_MILLIS)));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

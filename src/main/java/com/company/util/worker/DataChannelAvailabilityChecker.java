package com.company.util.worker;

import java.util.concurrent.TimeUnit;

public interface DataChannelAvailabilityChecker {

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
                TimeUnit.NANOSECONDS.sleep(Math.min(left, TimeUnit.MILLISECONDS.toNanos(100L)));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

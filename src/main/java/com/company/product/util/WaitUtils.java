package com.company.product.util;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public final class WaitUtils {

    private static final long CHECK_STEP_MILLIS = 50L;

    private WaitUtils() {
    }

    /**
     * Checks the predicate on the subject until it is true or the time is up.
     *
     * @return whether the predicate became true in time.
     */
    public static <T> boolean waitForTimeUntilPredicateResultBecomesTrue(long timeout, TimeUnit timeUnit,
                                                                         T subject, Predicate<T> predicate) {
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        boolean result = predicate.test(subject);
        while (!result && System.nanoTime() < deadline) {
            ThreadUtils.sleep(CHECK_STEP_MILLIS);
            result = predicate.test(subject);
        }
        return result;
    }
}

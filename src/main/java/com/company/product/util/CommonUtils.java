package com.company.product.util;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Reads the JVM system property of that name, e.g. -DJOB_HANDLER_MAX_THREAD_NUMBER=5.
     *
     * @return the default when the property is absent or not a number.
     */
    public static int readIntegerCommandLineArgument(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }

    /**
     * Reads the JVM system property of that name, e.g. -DJVM_IDLE_TIMEOUT=60000.
     *
     * @return the default when the property is absent or not a number.
     */
    public static Long readLongCommandLineArgument(String name, Long defaultValue) {
        return Long.getLong(name, defaultValue);
    }

    public static <T> T valueOrDefault(T value, Supplier<T> defaultValue) {
        return Objects.nonNull(value) ? value : defaultValue.get();
    }

    public static String valueOrEmpty(String value) {
        return Objects.nonNull(value) ? value : "";
    }

    /**
     * Runs the call once on another thread and waits at most the given time for it to return true.
     *
     * @return false when the call returns anything else, fails or does not return in time.
     */
    public static boolean waitForTrueWithinSpecifiedTime(long timeout, TimeUnit timeUnit, Supplier<Boolean> call) {
        try {
            return Boolean.TRUE.equals(CompletableFuture.supplyAsync(call).get(timeout, timeUnit));
        } catch (InterruptedException e) {
            ThreadUtils.current().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}

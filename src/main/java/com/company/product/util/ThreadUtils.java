package com.company.product.util;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Submits the task and returns only once it has begun running.
     */
    public static void waitingForStart(ExecutorService executorService, Runnable task) {
        CountDownLatch started = new CountDownLatch(1);
        executorService.submit(() -> {
            started.countDown();
            task.run();
        });
        try {
            started.await();
        } catch (InterruptedException e) {
            current().interrupt();
        }
    }

    /**
     * Names the current thread after the name and, when given, the descriptor, e.g. "reader-host:port".
     */
    public static void renameThread(String name, String descriptor) {
        current().setName(Objects.isNull(descriptor) ? name : name + "-" + descriptor);
    }

    /**
     * An interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            current().interrupt();
        }
    }

    public static Thread current() {
        return Thread.currentThread();
    }
}

package com.company.util.message.handler;

public class MessageHandlerConfig {
    private final int queueCapacity;
    private final long timeoutMillis;
    private final int threadMaxNumber;

    /**
     * @param queueCapacity   the request queue size; 0 or less means unbounded.
     * @param timeoutMillis   how long a queue is waited on for an item or for room.
     * @param threadMaxNumber how many requests the handler works on at once.
     */
    public MessageHandlerConfig(int queueCapacity, long timeoutMillis, int threadMaxNumber) {
        this.queueCapacity = queueCapacity;
        this.timeoutMillis = timeoutMillis;
        this.threadMaxNumber = threadMaxNumber;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public int getThreadMaxNumber() {
        return threadMaxNumber;
    }
}

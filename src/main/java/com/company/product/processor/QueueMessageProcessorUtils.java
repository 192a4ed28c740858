/*
 * Creates the queues used for message processing and polls them. A positive capacity gives a
 * bounded ArrayBlockingQueue, and any other capacity gives an unbounded ConcurrentLinkedQueue.
 * Polling checks the queue's runtime type, waits on blocking queues when the timeout is positive,
 * and reports an interrupt to a logger callback instead of throwing it.
 */
package com.company.product.processor;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public final class QueueMessageProcessorUtils {

    private QueueMessageProcessorUtils() {
    }

    public static <Message> Queue<Message> newQueue() {
        return new ConcurrentLinkedQueue<>();
    }

    public static <Message> Queue<Message> newQueue(int queueCapacity) {
        // For example, 100 gives an ArrayBlockingQueue holding 100 messages, while 0 or -1 gives
        // an unbounded queue.
        return (queueCapacity > 0)
               ? new ArrayBlockingQueue<>(queueCapacity)
               : newQueue();
    }

    public static <Message> Message pollFromQueue(Queue<Message> queue) {
        return queue.poll();
    }

    public static <Message> Message pollFromQueue(
        Queue<Message> queue,
        long blockingQueueTimeout,
        TimeUnit blockingQueueTimeUnit,
        BlockingQueuePollInterruptedExceptionLogger logger
    ) {
        // The check is on the runtime type, so queues supplied by callers are handled as well as
        // those made here.
        return (queue instanceof BlockingQueue)
               ? pollFromBlockingQueue(
            (BlockingQueue<Message>) queue,
            blockingQueueTimeout,
            blockingQueueTimeUnit,
            logger
        )
               : pollFromQueue(queue);
    }

    private static <Message> Message pollFromBlockingQueue(
        BlockingQueue<Message> blockingQueue,
        long blockingQueueTimeout,
        TimeUnit blockingQueueTimeUnit,
        BlockingQueuePollInterruptedExceptionLogger logger
    ) {
        Message result = null;
        try {
            // A timeout of zero or less polls immediately without waiting; on interrupt, null is
            // returned after the logger is called.
            result = (blockingQueueTimeout > 0L)
                     ? blockingQueue.poll(blockingQueueTimeout, blockingQueueTimeUnit)
                     : blockingQueue.poll();
        } catch (InterruptedException e) {
            logger.logBlockingQueuePollInterruptedException(
                e,
                blockingQueueTimeout,
                blockingQueueTimeUnit
            );
        }
        return result;
    }

    /**
     * Callback for interrupted blocking polls; implementers supply only the four-argument method.
     */
    public interface BlockingQueuePollInterruptedExceptionLogger {

        void logBlockingQueuePollInterruptedException(
            String format,
            InterruptedException e,
            long blockingQueueTimeout,
            TimeUnit blockingQueueTimeUnit
        );

        default void logBlockingQueuePollInterruptedException(
            InterruptedException e,
            long blockingQueueTimeout,
            TimeUnit blockingQueueTimeUnit
        ) {
            // The default format has %d and %s placeholders, for the timeout value and its unit.
            logBlockingQueuePollInterruptedException(
                "Receiving from queue with the %d-%s timeout has been interrupted",
                e,
                blockingQueueTimeout,
                blockingQueueTimeUnit
            );
        }
    }
}

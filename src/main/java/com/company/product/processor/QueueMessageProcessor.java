/*
 * Runs worker tasks on the given executor that take requests off a request queue, pass each one to
 * the message handler and put any non-null response on a response queue. processRequests starts at
 * most one worker per call, and only while the queue is non-empty and fewer workers than the
 * configured maximum are registered. Each worker keeps polling until a poll returns null, the
 * shared stopped flag is set, its thread is interrupted or something throws. activeThreads and
 * uniqueRequests record running workers and in-flight requests, so other threads can check busy
 * state, list queued and in-flight requests, cancel queued ids, stop or interrupt workers, and run
 * the shutdown retries.
 */
package com.company.product.processor;

import com.company.core.ApplicationContextProvider;
import com.company.product.properties.TransporterProperty;
import com.company.product.resources.SharedResourcesProducerImpl;
import com.company.product.socket.protobuf.IdentifiableRequest;
import com.company.product.socket.protobuf.UniqueRequest;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.logger.LoggerService;
import com.company.util.logger.LoggerUtils;
import com.company.util.message.handler.MessageHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class QueueMessageProcessor<Request, Response> implements LoggerService {
    private final ExecutorService executorService;
    private final SharedResourcesProducer<Response> sharedResourcesProducer;

    /**
     * Set by stopRequestProcessing on a caller thread and read by workers before each poll;
     * volatile so workers see the change without locking.
     */
    private volatile boolean stopped;

    private final Queue<IdentifiableRequest> requestQueue;
    private final Queue<Response> responseQueue;
    private final MessageHandler<Request, Response> messageHandler;
    /**
     * Requests currently inside the handler, kept so getProcessingRequestMessages can report them;
     * concurrent because workers and status callers use it at the same time.
     */
    private final Set<UniqueRequest> uniqueRequests = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Workers registered from inside their own task; its size is what processRequests compares to
     * the configured thread maximum.
     */
    private final Set<Thread> activeThreads = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public QueueMessageProcessor(
        MessageHandler<Request, Response> messageHandler,
        ExecutorService executorService,
        Queue<Response> responseQueue
    ) {
        // Assigned first because newQueue, used for both queues below, reads the handler's config.
        this.messageHandler = messageHandler;
        this.executorService = executorService;
        this.responseQueue = CommonUtils.valueOrDefault(responseQueue, this::newQueue);

        // The producer is handed addToResponseQueue, so anything it passes to that callback goes
        // through the same timed queue insert as worker responses.
        this.sharedResourcesProducer = new SharedResourcesProducerImpl<>(
            executorService,
            LoggerUtils.getLogger(messageHandler.getName()),
            this::addToResponseQueue
        );
        this.requestQueue = newQueue();
    }

    private <Message> Queue<Message> newQueue() {
        // A positive configured capacity gives a bounded blocking queue; zero or less gives an
        // unbounded non-blocking one.
        return QueueMessageProcessorUtils.newQueue(messageHandler.getConfig().getQueueCapacity());
    }

    private <Message> boolean addToQueue(Queue<Message> queue, Message message) {
        // Blocking queues wait up to the configured timeout for room; other queues use add, which
        // for the unbounded queue from newQueue returns true.
        return (queue instanceof BlockingQueue)
               ? addToBlockingQueue((BlockingQueue<Message>) queue, message)
               : queue.add(message);
    }

    /**
     * Returns false on timeout or interrupt. The interrupt is logged and the thread's interrupt
     * flag is restored, so a worker that is interrupted here stops before its next message.
     */
    private <Message> boolean addToBlockingQueue(BlockingQueue<Message> blockingQueue, Message message) {
        boolean result = false;
        long timeout = messageHandler.getConfig().getTimeoutMillis();
        try {
            result = blockingQueue.offer(message, timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            warn(
                String.format("Addition to queue with the %d(millis) timeout has been interrupted", timeout),
                ex
            );
            ThreadUtils.current().interrupt();
        }
        return result;
    }

    private <Message> Message pollFromQueue(Queue<Message> queue) {
        // On a blocking queue this waits up to the configured timeout; an interrupt is logged
        // through the lambda and yields null, which ends the worker loop.
        return QueueMessageProcessorUtils.pollFromQueue(
            queue,
            messageHandler.getConfig().getTimeoutMillis(),
            TimeUnit.MILLISECONDS,
            (format, e, timeout, timeUnit) -> warn(
                format,
                e, timeout, timeUnit
            )
        );
    }

    public Queue<IdentifiableRequest> getRequestQueue() {
        return requestQueue;
    }

    public Set<UniqueRequest> getUniqueRequests() {
        return uniqueRequests;
    }

    public boolean isMyMessage(Request request) {
        return messageHandler.isMyMessage(request);
    }

    public boolean addToRequestQueue(IdentifiableRequest identifiableRequest) {
        return addToQueue(requestQueue, identifiableRequest);
    }

    public boolean addToResponseQueue(Response response) {
        return addToQueue(responseQueue, response);
    }

    public void processRequests() {
        // An empty queue starts nothing, so a caller must call this again after adding requests.
        if (requestQueue.size() > 0) {
            int threadMaxNumber = messageHandler.getConfig().getThreadMaxNumber();
            if (activeThreads.size() < threadMaxNumber) {
                // Clearing the flag here undoes any earlier stop, both for the new worker and for
                // workers still running, since they all read this one field.
                stopped = false;

                ThreadUtils.waitingForStart(executorService, () -> {
                    Thread current = ThreadUtils.current();
                    // Registering inside the task and removing in finally keeps the count right
                    // even if processing throws.
                    activeThreads.add(current);
                    try {
                        processRequestQueueInNewThread();
                    } finally {
                        activeThreads.remove(current);
                    }
                });
            } else {
                info(
                    "Cannot start a new thread using message handler '{}' because of the number of allowed threads, which is {}. There are {} items in the request queue",
                    messageHandler.getName(),
                    threadMaxNumber,
                    requestQueue.size()
                );
            }
        }
    }

    private void processRequestQueueInNewThread() {
        info(
            "Message handler '{}' has been started. There are {} items in the request queue",
            messageHandler.getName(),
            requestQueue.size()
        );

        try {
            do {
                // The flags are checked only between messages, so a message already handed to the
                // handler always runs to completion.
                if (stopped) {
                    info(
                        "Message handler '{}' has been stopped. There are {} items in the request queue",
                        messageHandler.getName(),
                        requestQueue.size()
                    );
                    return;
                } else if (ThreadUtils.current().isInterrupted()) {
                    info(
                        "Message handler '{}' has been interrupted. There are {} items in the request queue",
                        messageHandler.getName(),
                        requestQueue.size()
                    );
                    return;
                }
            } while (processOneMessage());
        } catch (Throwable th) {
            // Any throwable ends this worker after logging; the finally block logs the finish on
            // every exit path, including the early returns.
            error(th);
        } finally {
            info(
                "Message handler '{}' has finished. There are {} items in the request queue",
                messageHandler.getName(),
                requestQueue.size()
            );
        }
    }

    private boolean processOneMessage() {
        // Null means nothing arrived within the timeout (or the wait was interrupted); returning
        // false then lets idle workers exit instead of lingering.
        IdentifiableRequest identifiableRequest = pollFromQueue(requestQueue);

        boolean result = Objects.nonNull(identifiableRequest);
        if (result) {
            UniqueRequest uniqueRequest = new UniqueRequest(identifiableRequest);

            // Tracked only while the handler runs, so a request is listed as in flight between
            // these two lines.
            uniqueRequests.add(uniqueRequest);
            // processRequestMessage turns handler failures into null, so a failed request simply
            // produces no response.
            Response response = processRequestMessage((Request) identifiableRequest.getRequest());
            uniqueRequests.remove(uniqueRequest);

            if (Objects.nonNull(response)) {
                // If a bounded response queue stays full past the timeout, the response is dropped
                // and only a warning remains.
                if (!addToResponseQueue(response)) {
                    warn(
                        "Response message '{}', produced by message handler '{}', has not been added to the response queue",
                        messageHandler.responseMessageToString(response),
                        messageHandler.getName()
                    );
                }
            }
        }

        return result;
    }

    public Response processRequestMessage(Request request) {
        // Read once so both trace calls, and their string conversions, are skipped together when
        // tracing is off.
        boolean traceEnabled = getLogger().isTraceEnabled();

        if (traceEnabled) {
            trace(
                "Message handler '{}' has begun to process request message '{}'...",
                messageHandler.getName(),
                messageHandler.requestMessageToString(request)
            );
        }

        Response response;
        try {
            response = messageHandler.processMessage(request, sharedResourcesProducer);
        } catch (Throwable th) {
            // Handler failures are logged and mapped to null rather than propagated to the worker
            // loop.
            error(th);
            response = null;
        }

        if (traceEnabled) {
            trace(
                "Request message '{}' has been processed by message handler '{}' with the result: '{}'",
                messageHandler.requestMessageToString(request),
                messageHandler.getName(),
                messageHandler.responseMessageToString(response)
            );
        }
        return response;
    }

    public List<Request> getQueuedRequestMessages() {
        // Lists only requests still waiting; a polled request shows up in
        // getProcessingRequestMessages instead.
        return requestQueue
            .stream()
            .map(request -> (Request) request.getRequest())
            .collect(Collectors.toList());
    }

    public List<Request> getProcessingRequestMessages() {
        return uniqueRequests
            .stream()
            .map(UniqueRequest::getRequest)
            .map(request -> (Request) request.getRequest())
            .collect(Collectors.toList());
    }

    public boolean isBusy() {
        // A worker counts as busy even while it is only waiting inside a timed poll.
        return !activeThreads.isEmpty();
    }

    public boolean isRequestQueueEmpty() {
        return requestQueue.isEmpty();
    }

    public void interruptRequestProcessing() {
        // Iterates a copy so entries can be removed from the live set during the loop; a worker's
        // own finally removal is then a no-op.
        Set<Thread> activeThreadsCopy = new HashSet<>(activeThreads);
        activeThreadsCopy.forEach(t -> {
            // The interrupt is noticed at the worker's next loop check or breaks a blocking poll
            // or offer; stopped is not set, so processRequests can still start new workers.
            t.interrupt();
            activeThreads.remove(t);
        });
    }

    public void stopRequestProcessing() {
        // Cooperative only: running workers exit at their next loop check.
        stopped = true;

        info("Message handler '{}' is being stopped...", messageHandler.getName());
    }

    public boolean processQueueCancelRequest(IdentifiableRequest request) {
        String id = request.getId();

        // Removes every queued entry with this id, but not a request already in flight; returns
        // false when nothing matched.
        boolean result = getRequestQueue().removeIf(im -> im.getId().equals(id));
        if (result) {
            info(
                "Request(s) with id \"{}\" has(ve) been removed from request queue because cancel request had been received",
                id
            );
        }

        return result;
    }

    public Response getMessageProcessStatus(Request request, boolean isQueued) {
        // Queued requests get a status built without the handler; in-flight ones are answered by
        // the handler itself.
        return isQueued
            ? getQueuedMessageProcessStatus(request)
            : getProcessingMessageProcessStatus(request);
    }

    private Response getQueuedMessageProcessStatus(Request request) {
        // The cast requires the Request type parameter to be the protocol's request type.
        return (Response) ProtobufUtils.prepareStatus(
            (PrimaryProtocol.Request) request,
            ApplicationContextProvider.getBean(TransporterProperty.class).getSocketAliveIndicationStatusState()
        );
    }

    private Response getProcessingMessageProcessStatus(Request request) {
        return messageHandler.getMessageProcessStatus(request, sharedResourcesProducer);
    }

    private boolean performShutdown(int attemptNumber) {
        boolean result = false;
        try {
            // For example, attempt 3 logs " (attempt N 3)", while the first attempt adds nothing.
            final String attemptNumberText = (attemptNumber > 1)
                                             ? String.format(" (attempt N %d)", attemptNumber)
                                             : "";

            info(
                "Start of shutdown of the component '{}'{}...",
                messageHandler.getName(),
                attemptNumberText
            );

            long nanoSecStart = DatetimeUtils.getNanoSecTime();

            result = CommonUtils.waitForTrueWithinSpecifiedTime(
                700L,
                TimeUnit.MILLISECONDS,
                messageHandler::shutdown
            );

            if (result) {
                info("Shutdown of the component '{}' has finished", messageHandler.getName());

            } else {
                warn(
                    "Shutdown of the component '{}' was interrupted after {} {}",
                    messageHandler.getName(),
                    Math.min(
                        TimeUnit.MILLISECONDS.convert(
                            DatetimeUtils.getNanoSecTime() - nanoSecStart,
                            TimeUnit.NANOSECONDS
                        ),
                        700L
                    ),
                    TimeUnit.MILLISECONDS
                );
            }
        } catch (Throwable th) {
            // A throwable counts as a failed attempt because result is still false.
            error(th);
        }
        return result;
    }

    public boolean doShutdown() {
        boolean shutdownResult = false;
        int i = 0;
        // At most five attempts, numbered 1 to 5, stopping at the first success; returns false
        // only if all five fail.
        while ((i < 5) && !shutdownResult) {
            shutdownResult = performShutdown(i + 1);
            i++;
        }
        return shutdownResult;
    }
}

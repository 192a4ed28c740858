/*
 * Routes incoming protocol requests to queue processors built from message handlers, and all of
 * them write into one shared response queue. initProcessors must run first. It sizes that queue
 * and the poll timeout from the largest handler settings and creates one processor per handler.
 * startProcessing picks a processor for a request and then runs it at once, enqueues it, or marks
 * it as a retry. Callers drain the results through pollNextResponseMessage. On shutdown, each
 * processor in turn is allowed to finish, then stopped and, if still not released, interrupted
 * before doShutdown.
 */
package com.company.product.manager;

import com.company.product.exception.CommonException;
import com.company.product.processor.QueueMessageProcessor;
import com.company.product.processor.QueueMessageProcessorUtils;
import com.company.product.socket.protobuf.IdentifiableRequest;
import com.company.product.util.WaitUtils;
import com.company.util.logger.LoggerService;
import com.company.util.message.handler.MessageHandler;
import com.company.util.message.handler.MessageHandlerConfig;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.HashSet;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class QueueMessageManager implements LoggerService {
    /**
     * Largest handler timeout in milliseconds; every response poll waits up to this long.
     */
    private long responseTimeout;
    private Queue<PrimaryProtocol.Status> responseQueue;
    /**
     * Starts empty, so before initProcessors no request finds a processor.
     */
    private Set<QueueMessageProcessor<PrimaryProtocol.Request, PrimaryProtocol.Status>> processors =
            new HashSet<>();

    public void initProcessors(Set<MessageHandler<PrimaryProtocol.Request, PrimaryProtocol.Status>> handlers,
                               ExecutorService executorService) {
        // Capacities of 100 and 500 give a queue of 500; with no handlers the value is 0.
        responseQueue = QueueMessageProcessorUtils.newQueue(handlers.stream()
                .map(MessageHandler::getConfig)
                .mapToInt(MessageHandlerConfig::getQueueCapacity)
                .max().orElse(0));

        responseTimeout = handlers.stream()
                .map(MessageHandler::getConfig)
                .mapToLong(MessageHandlerConfig::getTimeoutMillis)
                .max().orElse(0);

        // A failure while building any processor is rethrown through CommonException.build and
        // aborts the whole call.
        processors = handlers.stream()
                .map(handler -> {
                    try {
                        QueueMessageProcessor<PrimaryProtocol.Request, PrimaryProtocol.Status> processor =
                                new QueueMessageProcessor<>(handler, executorService, responseQueue);
                        info("Message handler '{}' has been created", handler.getName());
                        return processor;
                    } catch (Throwable th) {
                        throw CommonException.build(th);
                    }
                })
                .collect(Collectors.toSet());
    }

    public RequestMessageProcessingResult<PrimaryProtocol.Status> startProcessing(IdentifiableRequest request,
                                                                                  boolean isCancelRequest,
                                                                                  boolean isImmediatelyProcessed) {
        // The set is a HashSet, so if several processors accept the same message, which one is
        // chosen is not fixed.
        QueueMessageProcessor<PrimaryProtocol.Request, PrimaryProtocol.Status> processor =
                processors.stream()
                        .filter(candidate -> candidate.isMyMessage(request.getRequest()))
                        .findFirst().orElse(null);

        RequestMessageAcceptingResult requestMessageAcceptingResult = null;
        PrimaryProtocol.Status response = null;

        if (Objects.isNull(processor)) {
            requestMessageAcceptingResult = RequestMessageAcceptingResult.MESSAGE_HANDLER_CANNOT_BE_DETECTED;
        } else {
            boolean requestMessageWasProcessed = false;
            if (isCancelRequest) {
                // A cancel is first handled against the processor's queue; when that succeeds, no
                // response is produced.
                requestMessageWasProcessed = processor.processQueueCancelRequest(request);
                if (requestMessageWasProcessed) {
                    requestMessageAcceptingResult = RequestMessageAcceptingResult.WAS_IMMEDIATELY_PROCESSED;
                }
            }

            if (!requestMessageWasProcessed) {
                // A cancel that the queue did not handle, or a request marked immediate, runs on
                // the calling thread and returns its response directly.
                if (isCancelRequest || isImmediatelyProcessed) {
                    requestMessageAcceptingResult = RequestMessageAcceptingResult.WAS_IMMEDIATELY_PROCESSED;
                    response = processor.processRequestMessage(request.getRequest());
                } else {
                    // A request already waiting in the queue or held among the unique requests is
                    // treated as resent, so it is not queued twice.
                    boolean requestMessageWasQueued = processor.getRequestQueue().stream()
                            .anyMatch(queued -> queued.equals(request)) ||
                            processor.getUniqueRequests().stream()
                                    .anyMatch(unique -> unique.getRequest().equals(request));

                    if (!requestMessageWasQueued) {
                        requestMessageAcceptingResult = addToRequestQueue(request, processor)
                                ? RequestMessageAcceptingResult.WAS_ADDED_TO_REQUEST_QUEUE
                                : RequestMessageAcceptingResult.CANNOT_BE_ADD_TO_REQUEST_QUEUE;
                    } else {
                        requestMessageAcceptingResult = RequestMessageAcceptingResult.IS_RETRY;
                        info("There is retry for request message with id '{}'", request.getId());
                    }
                }
            }
        }

        // The response is non-null only on the synchronous path above.
        return new RequestMessageProcessingResult<>(requestMessageAcceptingResult, response);
    }

    private boolean addToRequestQueue(IdentifiableRequest request,
                                      QueueMessageProcessor<PrimaryProtocol.Request,
                                              PrimaryProtocol.Status> processor) {
        boolean result = processor.addToRequestQueue(request);

        // Processing is triggered only when the request was actually enqueued.
        if (result) {
            processor.processRequests();
        }

        return result;
    }

    public boolean areRequestMessagesBeingProcessed() {
        return processors.stream().anyMatch(p -> p.getProcessingRequestMessages().size() > 0);
    }

    public PrimaryProtocol.Status pollNextResponseMessage() {
        return QueueMessageProcessorUtils.pollFromQueue(responseQueue, responseTimeout, TimeUnit.MILLISECONDS,
                (format, e, timeout, timeUnit) -> warn(format, e, timeout, timeUnit));
    }

    public void stopAndShutdownQueueMessageProcessors() {
        processors.forEach(this::stopAndShutdownQueueMessageProcessor);
    }

    private void stopAndShutdownQueueMessageProcessor(
            QueueMessageProcessor<PrimaryProtocol.Request, PrimaryProtocol.Status> processor) {
        boolean needToStop;

        // An idle processor first gets to drain its queue; a busy one goes straight to being
        // stopped.
        if (!processor.isBusy()) {
            processor.processRequests();
            needToStop = !waitForRequestProcessingFinishing(processor);
        } else {
            needToStop = true;
        }

        if (needToStop) {
            processor.stopRequestProcessing();
            if (!waitForRequestProcessingFinishing(processor)) {
                // Interrupting is the last resort, after a stop request plus a second wait still
                // leave the processor unreleased.
                processor.interruptRequestProcessing();
            }
        }

        // Shutdown happens on every path, whether or not the processor finished.
        processor.doShutdown();
    }

    private boolean waitForRequestProcessingFinishing(
            QueueMessageProcessor<PrimaryProtocol.Request, PrimaryProtocol.Status> processor) {
        // Each wait lasts up to 3 seconds, so one processor can take about 6 seconds of waiting,
        // and processors are handled one after another.
        return WaitUtils.waitForTimeUntilPredicateResultBecomesTrue(
                3000L, TimeUnit.MILLISECONDS,
                processor, QueueMessageManager::isQueueMessageProcessorReleased);
    }

    private static <RequestMessage, ResponseMessage> boolean isQueueMessageProcessorReleased(
            QueueMessageProcessor<RequestMessage, ResponseMessage> queueMessageProcessor) {
        // Released means nothing is queued and nothing is running.
        return queueMessageProcessor.isRequestQueueEmpty() && !queueMessageProcessor.isBusy();
    }

    public void restartQueueMessageProcessors() {
        processors.forEach(QueueMessageProcessor::processRequests);
    }

    public void reportRequestMessageStatuses() {
        processors.forEach(processor -> {
            // Queued messages are reported with isQueued true and running ones with false; a null
            // status adds nothing to the response queue.
            processor.getQueuedRequestMessages()
                    .forEach(m -> reportRequestMessageStatus(processor, m, true));
            processor.getProcessingRequestMessages()
                    .forEach(m -> reportRequestMessageStatus(processor, m, false));
        });
    }

    private void reportRequestMessageStatus(
            QueueMessageProcessor<PrimaryProtocol.Request, PrimaryProtocol.Status> processor,
            PrimaryProtocol.Request request, boolean isQueued) {
        PrimaryProtocol.Status response = processor.getMessageProcessStatus(request, isQueued);
        if (Objects.nonNull(response)) {
            processor.addToResponseQueue(response);
        }
    }
}

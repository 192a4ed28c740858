package com.company.util.message.handler;

import com.company.util.resources.SharedResourcesProducer;

/**
 * Processes the requests that it claims by isMyMessage; the transporter queues them to it
 * according to its config.
 */
public interface MessageHandler<Request, Response> {

    String getName();

    MessageHandlerConfig getConfig();

    boolean isMyMessage(Request request);

    Response processMessage(Request request, SharedResourcesProducer<Response> sharedResourcesProducer);

    /**
     * The status of a request that is being processed now.
     */
    Response getMessageProcessStatus(Request request, SharedResourcesProducer<Response> sharedResourcesProducer);

    String requestMessageToString(Request request);

    String responseMessageToString(Response response);

    /**
     * @return {@code true} once the handler has released what it holds.
     */
    boolean shutdown();
}

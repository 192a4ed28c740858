/*
 * Pairs the accepting outcome with the response. startProcessing fills the response only on its
 * synchronous path; queued, retried, unmatched and queue-cancelled requests carry null.
 */
package com.company.product.manager;

public class RequestMessageProcessingResult<Response> {
    private final RequestMessageAcceptingResult requestMessageAcceptingResult;
    private final Response response;

    public RequestMessageProcessingResult(RequestMessageAcceptingResult requestMessageAcceptingResult,
                                          Response response) {
        this.requestMessageAcceptingResult = requestMessageAcceptingResult;
        this.response = response;
    }

    public RequestMessageAcceptingResult getRequestMessageAcceptingResult() {
        return requestMessageAcceptingResult;
    }

    public Response getResponse() {
        return response;
    }
}

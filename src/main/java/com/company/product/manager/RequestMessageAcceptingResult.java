/*
 * Outcomes of handing a request to the queue manager, each with three flags: whether a handler was
 * found, whether the outcome counts as OK, and whether the request was handled synchronously.
 */
package com.company.product.manager;

public enum RequestMessageAcceptingResult {
    MESSAGE_HANDLER_CANNOT_BE_DETECTED(false, false, false),
    WAS_IMMEDIATELY_PROCESSED(true, true, true),
    WAS_ADDED_TO_REQUEST_QUEUE(true, true, false),
    /**
     * This is the only outcome where a handler was found but the result is not OK.
     */
    CANNOT_BE_ADD_TO_REQUEST_QUEUE(true, false, false),
    IS_RETRY(true, true, false);

    private final boolean handlerDetected;
    private final boolean okResult;
    private final boolean immediatelyProcessed;

    RequestMessageAcceptingResult(boolean handlerDetected, boolean okResult, boolean immediatelyProcessed) {
        this.handlerDetected = handlerDetected;
        this.okResult = okResult;
        this.immediatelyProcessed = immediatelyProcessed;
    }

    public boolean isHandlerDetected() {
        return handlerDetected;
    }

    public boolean isOkResult() {
        return okResult;
    }

    public boolean isImmediatelyProcessed() {
        return immediatelyProcessed;
    }
}

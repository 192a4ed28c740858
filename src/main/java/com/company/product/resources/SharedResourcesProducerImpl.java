/*
 * Holds an executor, a logger and a response listener fixed at construction and hands them out
 * through getters; the constructor stores all three as given.
 */
package com.company.product.resources;

import com.company.util.logger.LoggerUtils;
import com.company.util.resources.SharedResourcesProducer;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class SharedResourcesProducerImpl<Response> implements SharedResourcesProducer<Response> {

    private final ExecutorService executorService;
    private final Logger logger;
    private final Consumer<Response> responseListener;

    public SharedResourcesProducerImpl(ExecutorService executorService, Logger logger,
            Consumer<Response> responseListener) {
        this.executorService = executorService;
        this.logger = logger;
        this.responseListener = responseListener;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public Logger getLogger() {
        // A null logger passed to the constructor is replaced on each call by LoggerUtils' default
        // logger.
        return Objects.nonNull(logger) ? logger : LoggerUtils.getDefaultLogger();
    }

    public Consumer<Response> getResponseListener() {
        return responseListener;
    }

}

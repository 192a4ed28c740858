package com.company.product.api.transporter;

/**
 * The JVM system properties that the transporter reads, e.g. -DJVM_IDLE_TIMEOUT=60000.
 */
public interface CommandLineArgumentNames {

    enum ARGUMENT_NAME {
        JOB_HANDLER_MAX_THREAD_NUMBER,
        SERVICE_HANDLER_MAX_THREAD_NUMBER,
        JVM_IDLE_TIMEOUT
    }
}

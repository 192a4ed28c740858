package com.company.util.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

/**
 * Logging through an slf4j logger named after the implementing class; a Spring proxy logs under
 * the class it was made from.
 */
public interface LoggerService {

    default Logger getLogger() {
        return LoggerFactory.getLogger(ClassUtils.getUserClass(getClass()));
    }

    default void info(String format, Object... arguments) {
        getLogger().info(format, arguments);
    }

    default void warn(String format, Object... arguments) {
        getLogger().warn(format, arguments);
    }

    default void error(String message, Throwable throwable) {
        getLogger().error(message, throwable);
    }

    default void error(Throwable throwable) {
        getLogger().error(throwable.getMessage(), throwable);
    }

    default void debug(Throwable throwable) {
        getLogger().debug(throwable.getMessage(), throwable);
    }

    default void trace(String format, Object... arguments) {
        getLogger().trace(format, arguments);
    }
}

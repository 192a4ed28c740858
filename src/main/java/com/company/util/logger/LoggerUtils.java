package com.company.util.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggerUtils {

    private static final String DEFAULT_LOGGER_NAME = "com.company";

    private LoggerUtils() {
    }

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    public static Logger getDefaultLogger() {
        return getLogger(DEFAULT_LOGGER_NAME);
    }
}

/*
 * Wraps the class's SLF4J logger, passing every message through unchanged.
 */
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's logging library: hands every call on to SLF4J.
 */
public class IpuLoggerFactory {

    private IpuLoggerFactory() {
    }

    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new ILogger() {
            @Override
            public void debug(String msg) {
                logger.debug(msg);
            }

            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void error(String msg) {
                logger.error(msg);
            }
        };
    }
}

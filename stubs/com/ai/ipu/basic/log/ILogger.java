package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's logging library: the logger that the project's classes write to.
 */
public interface ILogger {

    void debug(String msg);

    void info(String msg);

    void error(String msg);
}

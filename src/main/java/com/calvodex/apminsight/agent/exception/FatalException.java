package com.calvodex.apminsight.agent.exception;

/**
 * Raised when the agent cannot go on with what it is doing, e.g. when it is unable to read its
 * configuration or to reach the collector.
 */
public class FatalException extends Exception {

    public FatalException(String message) {
        super(message);
    }

    public FatalException(String message, Throwable cause) {
        super(message, cause);
    }
}

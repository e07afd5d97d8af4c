package com.calvodex.apminsight.agent.exception;

/**
 * Raised when data received by the agent, such as a collector reply, is not in the expected form.
 */
public class MalformedException extends Exception {

    public MalformedException(String message, Throwable cause) {
        super(message, cause);
    }
}

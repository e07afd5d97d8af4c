package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An exception reported by the application through the agent API.
 */
public class CustomLogRecord extends ErrorRecord {

    public CustomLogRecord(long logTimeMillis, String userMessage, ErrorThrowable throwable) {
        super(logTimeMillis, userMessage, throwable);
    }

    @Override
    public String getErrorType() {
        return "CUSTOM";
    }
}

package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An error or fatal message logged through an intercepted logging framework, or an exception
 * handled by the web framework.
 */
public class FatalLogRecord extends ErrorRecord {

    public FatalLogRecord(long logTimeMillis, String userMessage, ErrorThrowable throwable) {
        super(logTimeMillis, userMessage, throwable);
    }

    @Override
    public String getErrorType() {
        return "FATAL";
    }
}

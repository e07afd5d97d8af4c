package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An exception that ended an intercepted call.
 */
public class PointcutErrorRecord extends ErrorRecord {

    public PointcutErrorRecord(long logTimeMillis, String userMessage, ErrorThrowable throwable) {
        super(logTimeMillis, userMessage, throwable);
    }

    @Override
    public String getErrorType() {
        return "EXCEPTION";
    }
}

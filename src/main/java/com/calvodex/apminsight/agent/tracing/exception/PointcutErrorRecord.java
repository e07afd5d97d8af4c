package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An exception that ended an intercepted call. Like an exception the web framework handles, it is
 * counted as fatal in the log metric.
 */
public class PointcutErrorRecord extends FatalLogRecord {

    public PointcutErrorRecord(long logTimeMillis, String userMessage, ErrorThrowable throwable) {
        super(logTimeMillis, userMessage, throwable);
    }

    @Override
    public String getErrorType() {
        return "EXCEPTION";
    }
}

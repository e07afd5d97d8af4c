package com.calvodex.apminsight.agent.tracing.exception;

/**
 * An error recorded in a sequence: a logged error, an exception reported through the API, or an
 * exception that ended an intercepted call. A record made without a throwable holds an
 * ErrorThrowable of null, as the API's records do, since the metric reads the throwable of each one.
 */
public abstract class ErrorRecord {

    private final long logTime;
    private final String userMessage;
    private final ErrorThrowable throwable;

    public ErrorRecord(long logTimeMillis, String userMessage, ErrorThrowable throwable) {
        this.logTime = logTimeMillis;
        this.userMessage = userMessage;
        this.throwable = throwable != null ? throwable : new ErrorThrowable(null);
    }

    public long getLogTime() {
        return logTime;
    }

    /**
     * @return the level written with the record in the trace
     */
    public abstract String getErrorType();

    public String getUserMessage() {
        return userMessage;
    }

    public ErrorThrowable getThrowable() {
        return throwable;
    }
}

package com.calvodex.apminsight.agent.tracing.exception;

/**
 * A warning logged through an intercepted logging framework.
 */
public class WarningLogRecord extends ErrorRecord {

    public WarningLogRecord(long logTimeMillis, String userMessage, ErrorThrowable throwable) {
        super(logTimeMillis, userMessage, throwable);
    }

    @Override
    public String getErrorType() {
        return "WARN";
    }
}

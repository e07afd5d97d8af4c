package com.calvodex.apminsight.agent.tracing.exception;

import com.calvodex.apminsight.agent.tracing.StackTrace;

/**
 * What a sequence keeps of a throwable: its class, message and stack, taken when it is recorded so
 * that the throwable itself is not held. A null throwable gives nulls.
 */
public class ErrorThrowable {

    private final String throwableClass;
    private final String localizedMessage;
    private final StackTrace stackTrace;

    public ErrorThrowable(Throwable th) {
        throwableClass = th != null ? th.getClass().getName() : null;
        localizedMessage = th != null ? th.getLocalizedMessage() : null;
        stackTrace = th != null ? new StackTrace(th.getStackTrace()) : null;
    }

    public String getThrowableClass() {
        return throwableClass;
    }

    public String getThrowableLocalizedMessage() {
        return localizedMessage;
    }

    public StackTrace getStackTrace() {
        return stackTrace;
    }
}

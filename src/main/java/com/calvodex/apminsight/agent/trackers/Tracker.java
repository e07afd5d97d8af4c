package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;

/**
 * One intercepted call of a sequence. The engine quits it at the exit of the call, with the
 * return value or with the throwable that ended it.
 */
public interface Tracker {

    String getSpanID();

    String getParentSpanID();

    long getStartTime();

    /**
     * @return elapsed time in milliseconds, set when the tracker quits
     */
    int getDuration();

    String getTrackerSignature();

    PointcutProperties getPointcutProperties();

    Throwable getErrorCause();

    boolean isErroneous();

    boolean isExternalTracker();

    /**
     * The opcode only tells how the call ended: the engine passes the return opcode, the API 0.
     */
    void quit(int opcode, Object returnValue);

    void quit(Throwable th);
}

/*
 * Exposes a database tracker's queries and captured stack frames, raw or collected as a trace.
 */
package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.trackers.external.IExternalTracker;

public interface DatabaseTracker extends IExternalTracker {
    public String[] getQueries();

    public StackTraceElement[] getStackTraceElement();

    public Object collectStackTrace();
}

package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

/**
 * Binds the SQL of Connection.prepareStatement/prepareCall to the statement it returns, so that
 * the statement's executions can show it. It is not part of the sequence.
 */
public class PrepareStatementTracker extends DefaultTracker implements VoidTracker {

    private final String sql;

    public PrepareStatementTracker(PointcutProperties pointcutProperties, String sql) {
        super(pointcutProperties, null, null);
        this.sql = sql;
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        if (returnValue != null) {
            QueryHolder.setPreparedQuery(returnValue, sql);
        }
    }
}

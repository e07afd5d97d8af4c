package com.calvodex.apminsight.agent.trackers.db.r2dbc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.db.AbstractDBTracker;
import com.calvodex.apminsight.agent.util.StringUtils;

/**
 * Track the database operations of R2DBC API for H2.
 */
public class R2DBCH2Tracker extends AbstractDBTracker {
    protected Object statement;       //Statement object to fetch info from 
    
    /**
     * The constructor is used to track the interception via pointcut and extract metadata from it.
     * @param pointcutProperties - pointcut intercepted
     * @param thiz               - Statement object 
     * @param args               - method arguments
     */
    public R2DBCH2Tracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        isLeafTracker = false;
        statement = thiz;
        // Host lookup runs only when the agent config allows it; getAddress always returns null
        // here, so serverAddress ends up null either way.
        if (JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            serverAddress = getAddress(statement);
        }        
        // The SQL comes from the second argument, so args needs at least two entries and args[1]
        // must be a String. An empty query leaves queries unassigned here.
        if(!StringUtils.isEmptyString((String)args[1])){
            queries = new String[] {(String) args[1]};
        }
    }
    
    /**
     * Server address lookup for the Statement object; no address is extracted.
     * @param statement - Statement object
     * @return always null
     */
    private String getAddress(Object statement) {
        return null;
    }
}

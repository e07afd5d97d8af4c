package com.calvodex.apminsight.agent.trackers.db.r2dbc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.db.AbstractDBTracker;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Track the database operations of R2DBC API for MS SQL Server.
 */
public class R2DBCMsSqlTracker extends AbstractDBTracker {
    
    protected Object statement;        //Statement object to fetch info from 
    
    /**
     * The constructor is used to track the interception via pointcut and extract metadata from it.
     * @param pointcutProperties - pointcut intercepted
     * @param thiz               - Statement object 
     * @param args               - method arguments
     * @param isPreparedStatement
     */
    public R2DBCMsSqlTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args, boolean isPreparedStatement) {
        super(pointcutProperties, thiz, args);
        isLeafTracker = false;
        statement = thiz;
        if (JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            serverAddress = getAddress(statement);
        }
        // queries is null when reflection capture is disabled, the statement class is not
        // recognised, the SQL is empty, or lookup fails.
        queries = getQueries(statement);
    }

    /**
     * Get query for R2DBC statement when initialized.
     * @param statement
     * @return query
     */
    private String[] getQueries(Object statement) {  
        if (JavaAgent.getInstance().agentConfig.canCaptureSqlByReflection()) {
            String sql = "";   
            String statementClassName = statement.getClass().getName();
            try {
                // Statement classes are matched by name suffix. Any other class leaves sql empty,
                // so null is returned.
                if (statementClassName.endsWith("SimpleMssqlStatement")) {
                    Field f = statement.getClass().getField("sql"); 
                    f.setAccessible(true);
                    sql = (String) f.get(statement);  
                }else if (statementClassName.endsWith("ParametrizedMssqlStatement")) {
                    // The parameterized statement keeps its text in a parsed query object, and
                    // that object's getSql() supplies it.
                    Field f = statement.getClass().getField("parsedQuery");
                    f.setAccessible(true);
                    Object o = f.get(statement);
                    Method m = o.getClass().getMethod("getSql");
                    sql = (String) m.invoke(o);
                }
                // An empty result gives null rather than a one-element array, so a missing query
                // never shows up as an empty entry.
                if (StringUtils.isEmptyString(sql)) {
                    return null;
                }
                return new String[]{sql};
            }catch (Exception e) {
                JavaAgent.logger.warn("Exception occured while fetching SQL from " + statement.getClass().getSimpleName() + " object: " + e.getMessage());
            }
        }
        return null;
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

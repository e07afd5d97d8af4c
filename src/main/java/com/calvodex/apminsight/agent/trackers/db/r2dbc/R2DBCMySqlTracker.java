/*
 * Records the SQL text of an R2DBC MySQL statement as this tracker's single query. The statement
 * passed as thiz is stored, a server address is requested when host capture is enabled, and
 * getQueries then reads the SQL by reflection. The field and accessor it uses depend on the
 * statement's class name, covering simple and parametrized statements from both a "dev"-prefixed
 * driver package and another package. Any reflective failure is logged and leaves queries null.
 */
package com.calvodex.apminsight.agent.trackers.db.r2dbc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.db.AbstractDBTracker;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Track the database operations of R2DBC API for MySQL.
 */
public class R2DBCMySqlTracker extends AbstractDBTracker {

    protected Object statement;         //Statement object to fetch info from 

    /**
     * The constructor is used to track the interception via pointcut and extract metadata from it.
     * @param pointcutProperties - pointcut intercepted
     * @param thiz               - Statement object 
     * @param args               - method arguments
     * @param isPreparedStatement
     */
    public R2DBCMySqlTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args, boolean isPreparedStatement) {
        super(pointcutProperties, thiz, args);
        isLeafTracker = false;
        statement = thiz;
        if (JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            serverAddress = getAddress(statement);
        }        
        queries = getQueries(statement);
    }

    /**
     * Get query for R2DBC statement when initialized.
     * @param statement
     * @return query
     */
    private String[] getQueries(Object statement) {
        // When reflective SQL capture is turned off in the agent config, nothing is read and the
        // method returns null.
        if (JavaAgent.getInstance().agentConfig.canCaptureSqlByReflection()) {
            String sql = "";   
            String statementClassName = statement.getClass().getName();
            try {
                // The class-name tests use contains, so subclasses and nested classes whose names
                // include these words also match.
                if (statementClassName.contains("SimpleStatement")) {
                    // getDeclaredField only sees fields declared on that exact class, so the sql
                    // field is looked up on the superclass.
                    Field f = statement.getClass().getSuperclass().getDeclaredField("sql");
                    f.setAccessible(true);
                    sql = (String) f.get(statement);
                }else if (statementClassName.contains("ParametrizedStatement")) {
                    // In the "dev" package the query field is declared on the statement class
                    // itself; in the other package it sits on the superclass.
                    Field f = statementClassName.startsWith("dev") ? statement.getClass().getDeclaredField("query") : statement.getClass().getSuperclass().getDeclaredField("query");
                    f.setAccessible(true);
                    Object o = f.get(statement);
                    Method m = null;
                    if (statementClassName.startsWith("dev")) {
                        // Statements whose simple name starts with "Text" expose getSqlParts;
                        // other "dev" statements expose getSql.
                        m = o.getClass().getMethod(statement.getClass().getSimpleName().startsWith("Text") ? "getSqlParts" : "getSql");
                    }else {
                        m = o.getClass().getMethod("getFormattedSql");
                    }
                    // The invoked result is cast to String, and joining a single element returns
                    // it unchanged; a ClassCastException here falls into the catch below.
                    sql = String.join("", (String) m.invoke(o));
                }
                // Empty SQL, including a class name that matched neither branch, yields null
                // instead of an array holding an empty query.
                if (StringUtils.isEmptyString(sql)) {
                    return null;
                }
                return new String[]{sql};
            }catch (Exception e) {
                // Missing fields or methods and failed invocations are logged here, and the method
                // then returns null.
                JavaAgent.logger.warn("Exception occured while fetching SQL from " + statement.getClass().getSimpleName() + " object: " + e.getMessage());
            }
        }
        return null;
    }
    
    private String getAddress(Object statement) {
        return null;
    }
}

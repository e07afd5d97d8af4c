/*
 * Database tracker for Cassandra driver calls, read entirely through reflection. The statement
 * argument is kept from construction until quit(), which turns it into query strings in the
 * superclass's queries field and then drops it. On normal or exceptional exit, and only when agent
 * config allows host capture, the coordinator address is read from the returned result or from the
 * thrown exception.
 */
package com.calvodex.apminsight.agent.trackers.cassandra;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.db.AbstractDBTracker;

import java.util.Iterator;

public class CassandraDatastax4xTracker extends AbstractDBTracker {

    private Object statement;

    public CassandraDatastax4xTracker(PointcutProperties pointcutProperties, Object thisObj, Object[] args) {
        super(pointcutProperties, thisObj, args);
        // Only the first argument is treated as the statement. Null or empty args leave it null,
        // and no query is extracted.
        this.statement = (args != null) && (args.length > 0) ? args[0] : null;
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        // Superclass bookkeeping runs first. The host lookup that follows only writes
        // serverAddress.
        super.quit(opcode, returnValue);
        if (JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            collectQueriedServerAddress(returnValue);
        }
    }

    @Override
    public void quit(Throwable th) {
        super.quit(th);
        if (JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            collectQueriedServerAddress(th);
        }
    }

    @Override
    protected void quit() {
        super.quit();
        // Clearing the statement after extraction stops the tracker from holding the driver object
        // once its queries are stored as strings.
        queries = extractQuery();
        standardizeQueries();
        statement = null;
    }

    private String[] extractQuery() {
        if (statement == null) {
            return null;
        }

        try {
            // Dispatch is by substring of the simple class name, so any name containing
            // SimpleStatement, BoundStatement or BatchStatement matches. Any other statement kind
            // yields null queries.
            String className = statement.getClass().getSimpleName();
            if (className.contains("SimpleStatement")) {
                return new String[]{
                        extractQueryFromSimpleStatement(statement)
                };
            } else if (className.contains("BoundStatement")) {
                return new String[]{
                        extractQueryFromBoundStatement(statement)
                };
            } else if (className.contains("BatchStatement")) {
                int size = (int) statement.getClass().getMethod("size").invoke(statement);
                Iterator statementItr = (Iterator) statement.getClass().getMethod("iterator").invoke(statement);
                // The array is sized from size(), but only simple and bound children fill a slot,
                // so other children leave nulls at the end. For example, a batch of three with one
                // unrecognized child gives two queries and one null.
                String[] statements = new String[size];
                int i = 0;
                while (statementItr.hasNext()) {
                    Object stmt = statementItr.next();
                    String stmtClassName = stmt.getClass().getSimpleName();
                    if (stmtClassName.contains("SimpleStatement")) {
                        statements[i++] = extractQueryFromSimpleStatement(stmt);
                    } else if (stmtClassName.contains("BoundStatement")) {
                        statements[i++] = extractQueryFromBoundStatement(stmt);
                    }
                }

                return statements;
            }

        } catch (Throwable t) {
            // On any reflection failure the method logs and returns null, so no queries are
            // recorded and the traced call is not disturbed.
            JavaAgent.logger.warn("[CassandraDatastax4xTracker] Error occurred extracting query: " + t.getMessage());
        }

        return null;
    }

    private String extractQueryFromSimpleStatement(Object statement) throws Exception {
        return (String) statement.getClass().getMethod("getQuery").invoke(statement);
    }

    private String extractQueryFromBoundStatement(Object statement) throws Exception {
        // A bound statement's text comes from the prepared statement it was bound from.
        Object prepStmt = statement.getClass().getMethod("getPreparedStatement").invoke(statement);
        return (String) prepStmt.getClass().getMethod("getQuery").invoke(prepStmt);
    }

    private void collectQueriedServerAddress(Object obj) {
        try {
            // Walks getExecutionInfo, getCoordinator, getEndPoint and resolve, and uses the
            // resolved endpoint's toString as the address. If any step is missing or returns null,
            // a warning is logged and serverAddress keeps its previous value.
            Object executionInfo = obj.getClass().getMethod("getExecutionInfo").invoke(obj);
            Object coordinator = executionInfo.getClass().getMethod("getCoordinator").invoke(executionInfo);
            Object endPoint = coordinator.getClass().getMethod("getEndPoint").invoke(coordinator);
            serverAddress = endPoint.getClass().getMethod("resolve").invoke(endPoint).toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[CassandraDatastax4xTracker] Error occurred while retrieving queried host: " + th.getMessage());
        }
    }
}

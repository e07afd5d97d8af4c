/*
 * Tracks an asynchronous Vert.x SQL client call, taking its SQL and batch size from the
 * intercepted arguments when the tracker is built. The queries are standardised at once, and the
 * context object is passed to setCallbackObj. updatePointCutProps and setServerAddress let later
 * code attach the component and the server address.
 */
package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;

import java.lang.reflect.Method;
import java.util.List;

public class VertxSqlClientTracker extends AbstractAsyncDBTracker {

    public VertxSqlClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args, Object contextObj, boolean isPreparedStatement) {
        super(pointcutProperties, thiz, args);
        if ("executeBatchQuery".equals(pointcutProperties.getInterceptedMethodName())) {
            // For executeBatchQuery, the second-to-last argument is the batch list, so its size is
            // the batch count. With six arguments and a non-String second one, the SQL is read
            // from the third argument's sql() method when reflection is allowed.
            this.batchQueriesCount = ((List<?>) args[args.length - 2]).size();
            if (args.length == 6 && !(args[1] instanceof String) && JavaAgent.getInstance().getAgentConfig().canCaptureSqlByReflection()) {
                try {
                    Method method = args[2].getClass().getMethod("sql");
                    method.setAccessible(true);
                    String sql = (String) method.invoke(args[2]);
                    queries=new String[]{sql};
                } catch (Throwable th) {
                    JavaAgent.logger.warn("[VertxSqlClientTracker] Exception while getting sql from PreparedStatement. Exception : "+th.getMessage());
                }
            }
        }
        // Otherwise, a String second argument is taken as the SQL.
        if(queries==null && (args != null && args[1] instanceof String))
            queries = new String[] { (String) args[1] };
        super.standardizeQueries();
        setCallbackObj(contextObj);
    }

    public void updatePointCutProps(Component c){
        // Keeps the intercepted class and method names but rebuilds the properties as
        // DBPointcutProperties carrying the given component.
        pointcutProperties = new DBPointcutProperties(pointcutProperties.getInterceptedClassName(), pointcutProperties.getInterceptedMethodName(), c);
    }

    public void setServerAddress(String address) {
        this.serverAddress = address;
    }
}

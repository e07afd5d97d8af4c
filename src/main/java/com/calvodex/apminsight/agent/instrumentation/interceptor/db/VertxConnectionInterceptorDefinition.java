/*
 * Enriches an already registered async SQL tracker when PgSocketConnection.doSchedule runs; it
 * never returns a tracker of its own. getTracker obtains a context by calling context() on the
 * second argument. It then looks up a CallerAsyncRootTracker in AsyncTracerService by that
 * context's hashCode, casts it to VertxSqlClientTracker, and sets its database component. When
 * config allows, it also sets the server address: from a connectOptions field, or, if that field
 * does not exist, from the string form of the socket's chctx field.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.VertxSqlClientTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VertxConnectionInterceptorDefinition extends TracingInterceptorDefinition {


    public VertxConnectionInterceptorDefinition() {
        super(VertxConnectionInterceptorDefinition.class.getName(), new ClassMatcher("io/vertx/pgclient/impl/PgSocketConnection"), null, new MethodMatcher("doSchedule","/.*/"));
    }


    @Override
    public Tracker getTracker(String className, String methodName, Object thiz, Object args[]){
        Object contextObject = null;
        try {
            // args[1] must expose a public no-argument context() method. Any failure here,
            // including fewer than two arguments, is logged and leaves contextObject null, so
            // nothing is updated.
            Object o = args[1];
            Method method = o.getClass().getMethod("context");
            method.setAccessible(true);
            contextObject = method.invoke(o);
        } catch (Throwable th) {
            JavaAgent.logger.warn("Exception while context object from VertxConnection  :" + th.getMessage());
        }
        if (contextObject != null) {
            // The key is the context's hashCode. VertxSqlClientInterceptorDefinition uses the same
            // key with evictTracker when the query completes or fails.
            CallerAsyncRootTracker t = AsyncTracerService.getInstance().getTracker(contextObject.hashCode());
            if (t != null) {
                // The cast requires the tracker under this key to be a VertxSqlClientTracker, and
                // it sits outside any try block.
                VertxSqlClientTracker vSqlClientTracker = (VertxSqlClientTracker) t;
                // The matched class name contains "pgclient", so the component set here is PGSQL.
                vSqlClientTracker.updatePointCutProps(getDatabaseComponent(className));
                if (JavaAgent.getInstance().getAgentConfig().canCaptureHostDetailsForExtCalls()) {
                    try {
                        Field f = thiz.getClass().getDeclaredField("connectOptions");
                        f.setAccessible(true);
                        Object connectOptions = f.get(thiz);
                        // Host and port are joined with a colon, for example "db" and 5432 become
                        // "db:5432".
                        Method method = connectOptions.getClass().getMethod("getHost");
                        String address = (String) method.invoke(connectOptions);
                        method = connectOptions.getClass().getMethod("getPort");
                        address = address + ":" + method.invoke(connectOptions);
                        vSqlClientTracker.setServerAddress(address);
                    } catch (NoSuchFieldException nsfe) {
                        // No connectOptions field: read the remote address from the socket's channel context
                        try {
                            // The socket field is looked up exactly one superclass above thiz, and
                            // chctx exactly one superclass above the socket's class.
                            Field f = thiz.getClass().getSuperclass().getDeclaredField("socket");
                            f.setAccessible(true);
                            Object socket = f.get(thiz);
                            f = socket.getClass().getSuperclass().getDeclaredField("chctx");
                            f.setAccessible(true);
                            String chctx = f.get(socket).toString();
                            // Takes the text between the last "R:" and the last ']', then keeps
                            // what follows the last '/'. Example: "...R:dbhost/dbhost:5432]"
                            // yields "dbhost/dbhost:5432" and then "dbhost:5432". A missing ']'
                            // throws, and that exception is caught and logged below.
                            String address = chctx.substring(chctx.lastIndexOf("R:") + 2, chctx.lastIndexOf(']'));
                            address = address.substring(address.lastIndexOf('/') + 1);
                            vSqlClientTracker.setServerAddress(address);
                        } catch (Exception e) {
                            JavaAgent.logger.warn("Exception while setting serverAddress from VertxConnection's socket  :" + e.getMessage());
                        }
                    } catch (Throwable th) {
                        JavaAgent.logger.warn("Exception while setting address from " + className + ":" + th.getMessage());
                    }
                }
            }
        }
        return null;
    }


    /**
     * Picks the component from the class name: PGSQL when it contains "pgclient", otherwise
     * VERTX_SQL.
     */
    public Component getDatabaseComponent(String interceptedClassName) {
        if(interceptedClassName.contains("pgclient")) {
            return Component.PGSQL;
        }
        return Component.VERTX_SQL;
    }



}

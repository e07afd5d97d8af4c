/*
 * Tracks Vert.x SQL client queries in two separate intercepted steps. The executeSimpleQuery,
 * executeExtendedQuery and executeBatchQuery calls on QueryExecutor start a VertxSqlClientTracker
 * inside an active transaction, tied to a context taken from the last argument. tryComplete and
 * tryFail on QueryResultBuilder reach the context through the builder's handler field. They evict
 * the tracker stored under that context's hashCode from AsyncTracerService and mark it completed
 * or failed. Both steps depend on getContextObject returning the same context object, or at least
 * one with an equal hashCode.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.VertxSqlClientTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VertxSqlClientInterceptorDefinition extends DBInterceptorDefinition {

    public VertxSqlClientInterceptorDefinition() {
        super(VertxSqlClientInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(
                new ClassMatcher("io/vertx/sqlclient/impl/QueryExecutor"), new ClassMatcher("io/vertx/sqlclient/impl/QueryResultBuilder")), null, new ManyMethodMatcher(
                new MethodMatcher("executeSimpleQuery","/.*/"),
                new MethodMatcher("executeExtendedQuery","/.*/"),
                new MethodMatcher("executeBatchQuery","/.*/"),
                new MethodMatcher("tryComplete","(Ljava/lang/Boolean;)Z"),
                new MethodMatcher("tryFail","(Ljava/lang/Throwable;)Z")
        ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thiz, Object args[]){
        Object contextObject = null;
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // With SQL capture off, neither the start step nor the completion step runs.
        if(!seqSpace.getConfig().captureSql){
            return null;
        }
        if (methodName.startsWith("execute")) {
            if (seqSpace.isActiveTransaction()) {
                // getContextObject returns null on failure, and the tracker is then still created,
                // with a null context.
                contextObject = getContextObject(methodName, args[args.length - 1]);
                return new VertxSqlClientTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(className, methodName, Component.VERTX_SQL), thiz, args, contextObject, false);
            } else {
                // Outside a transaction an execute call is only passed to feedToStackTraceStore.
                feedToStackTraceStore();
            }
        } else {
            // For tryComplete and tryFail, the context is reached from thiz through its handler
            // field.
            contextObject = getContextObject(methodName, thiz);
            if (contextObject != null) {
                // If no tracker is stored under this hashCode, for example because the query
                // started outside a transaction, the completion is ignored.
                VertxSqlClientTracker vSqlTracker = (VertxSqlClientTracker) AsyncTracerService.getInstance().evictTracker(contextObject.hashCode());
                if (vSqlTracker != null) {
                    // tryFail passes its Throwable to markFailed, and tryComplete passes its
                    // Boolean argument to markCompleted.
                    if (methodName.equals("tryFail")) {
                        vSqlTracker.markFailed((Throwable) args[0]);
                    } else {
                        vSqlTracker.markCompleted(args[0]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the result of calling context() on parentObj, or on its handler for the completion
     * methods; any failure is logged and yields null.
     */
    public Object getContextObject(String interceptedMethodName,Object parentObj){
        Object contextObject = null;
        try{
            // getDeclaredField only sees fields declared on the object's own class, so handler
            // must be declared there and not inherited.
            if(interceptedMethodName.equals("tryFail") || interceptedMethodName.equals("tryComplete")){
                Field f = parentObj.getClass().getDeclaredField("handler");
                f.setAccessible(true);
                parentObj = f.get(parentObj);
            }
            // getMethod finds public methods only, including inherited ones.
            Method method = parentObj.getClass().getMethod("context");
            method.setAccessible(true);
            contextObject = method.invoke(parentObj);
        }catch (Throwable th){
            JavaAgent.logger.warn("[VertxSqlClientInterceptorDefinition] Exception while getting contextObject : " +th.getMessage());
        }
        return contextObject;
    }

}

/*
 * Tracks reactive PostgreSQL work by tying each call to the connection context object it runs on.
 * The constructor matches execute(String) together with beginTransaction, commitTransaction and
 * rollbackTransaction on PostgresqlStatement implementations and PostgresqlConnection. getTracker
 * finds the context through getContextObject and uses its hashCode as a key into
 * AsyncTracerService. beginTransaction may return an R2DBCPostgreSqlTracker, and execute attaches
 * to the tracker held under that key. Commit or rollback evicts that tracker and marks it
 * completed or failed. Nothing happens unless a config exists with captureSql set.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.r2dbc.R2DBCPostgreSqlSyncTracker;
import com.calvodex.apminsight.agent.trackers.db.r2dbc.R2DBCPostgreSqlTracker;
import com.calvodex.apminsight.agent.trackers.db.r2dbc.R2DBCPostgresExecuteTracker;

import java.lang.reflect.Field;

public class R2DBCPostgresInterceptorDefinition extends DBInterceptorDefinition {

    public R2DBCPostgresInterceptorDefinition() {
        super(R2DBCPostgresInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("io/r2dbc/postgresql/api/PostgresqlStatement"),
                        new ClassMatcher("io/r2dbc/postgresql/PostgresqlConnection")),
                null, new ManyMethodMatcher(
                new MethodMatcher("execute", "(Ljava/lang/String;)Lreactor/core/publisher/Flux;"),
                new MethodMatcher("beginTransaction", "()Lreactor/core/publisher/Mono;"),
                new MethodMatcher("commitTransaction", "()Lreactor/core/publisher/Mono;"),
                new MethodMatcher("rollbackTransaction", "()Lreactor/core/publisher/Mono;")));
    }

    @Override
    public Tracker getTracker(String interceptedClzName, String interceptedMethName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();

        if (seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
            Object contextObj = getContextObject(interceptedMethName, thisObj);
            // Without a context there is no key for AsyncTracerService, so the call is not
            // tracked.
            if (contextObj == null) {
                return null;
            }
            // A trace starts only inside an active transaction, and only when no tracker is
            // already held under this context's hashCode.
            if (seqSpace.isActiveTransaction() && interceptedMethName.equals("beginTransaction")) {
                CallerAsyncRootTracker r2PgTracker = AsyncTracerService.getInstance().getTracker(contextObj.hashCode());
                // Safeguard against starting a new trace if a transaction already exists with the current context object
                return r2PgTracker == null ?
                        new R2DBCPostgreSqlTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(interceptedClzName, interceptedMethName, Component.PGSQL), thisObj, contextObj, args, false) : null;
            } else if (interceptedMethName.equals("execute")) {
                // The cast treats whatever is held under the context key as the
                // R2DBCPostgreSqlTracker that beginTransaction produced.
                Tracker beginTracker = AsyncTracerService.getInstance().getTracker(contextObj.hashCode());
                if (beginTracker != null) {
                    return new R2DBCPostgresExecuteTracker((R2DBCPostgreSqlTracker) beginTracker, thisObj, args);
                } else if (seqSpace.isActiveTransaction()) {
                    return new R2DBCPostgreSqlSyncTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(interceptedClzName, interceptedMethName, Component.PGSQL), thisObj, args);
                } else {
                    JavaAgent.logger.debug("[R2DBCPostgresInterceptor] Neither a beginTracker nor an active transaction found for execute method. Returning null tracker.");
                    feedToStackTraceStore();
                }
            } else if (interceptedMethName.equals("commitTransaction")) {
                // Commit removes the begin tracker and marks it completed. A missing entry is
                // skipped.
                R2DBCPostgreSqlTracker beginTracker = (R2DBCPostgreSqlTracker) AsyncTracerService.getInstance().evictTracker(contextObj.hashCode());
                if (beginTracker != null) {
                    beginTracker.markCompleted(thisObj);
                }
            } else if (interceptedMethName.equals("rollbackTransaction")) {
                // Rollback also evicts the begin tracker, but marks it failed with a generic
                // exception, because no database error is passed in here.
                R2DBCPostgreSqlTracker beginTracker = (R2DBCPostgreSqlTracker) AsyncTracerService.getInstance().evictTracker(contextObj.hashCode());
                if (beginTracker != null) {
                    beginTracker.markFailed(new Exception("R2DBC Postgresql Exception"));
                }
            }
        }
        return null;
    }

    /**
     * Reads the context by reflection. It tries a connectionContext field, then a context field,
     * each declared directly on the receiver's own class. For execute with neither field, it walks
     * resources, then connection, then that object's connectionContext. Any throwable is logged
     * and yields null.
     */
    private Object getContextObject(String interceptedMethName, Object thisObj) {
        Object contextObj = null;
        Field f = null;
        try {
            try {
                try {
                    f = thisObj.getClass().getDeclaredField("connectionContext");
                } catch (NoSuchFieldException ne) {
                    try {
                        f = thisObj.getClass().getDeclaredField("context");
                    } catch (NoSuchFieldException ne1) {
                        // Statements without a context field reach it through resources -> connection
                        if (interceptedMethName.equals("execute")) {
                            f = thisObj.getClass().getDeclaredField("resources");
                            f.setAccessible(true);
                            Object resources = f.get(thisObj);
                            f = resources.getClass().getDeclaredField("connection");
                            f.setAccessible(true);
                            Object psconn = f.get(resources);
                            f = psconn.getClass().getDeclaredField("connectionContext");
                            f.setAccessible(true);
                            contextObj = f.get(psconn);
                        }
                    }
                }
            } finally {
                // Reads the field that was found from thisObj itself. This step is skipped when
                // the resources chain already set contextObj. For a non-execute method with
                // neither field, f stays null and null is returned without a log.
                if (f != null && contextObj == null) {
                    f.setAccessible(true);
                    contextObj = f.get(thisObj);
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[R2DBC PostgresInterceptor] Exception when getting connection context for intercepted method {} : {}", interceptedMethName, th.getMessage());
            return null;
        }
        return contextObj;
    }
}

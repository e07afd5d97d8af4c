/*
 * Traces synchronous execute(Statement) calls on the com/datastax/driver and com/datastax/oss
 * Session interfaces. It returns a tracker only when captureSql is on and a transaction is active.
 * Outside a transaction it feeds the stack trace to the auto-discovery store instead.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.cassandra;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.cassandra.CassandraDatastax4xTracker;
import com.calvodex.apminsight.agent.trackers.cassandra.CassandraTracker;

public class CassandraInterceptorDefinition extends DBInterceptorDefinition {

    public CassandraInterceptorDefinition() {
        super(CassandraInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("com/datastax/driver/core/Session"), new InterfaceTypeMatcher("com/datastax/oss/driver/api/core/session/Session")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;"),
                        new MethodMatcher("execute", "(Lcom/datastax/oss/driver/api/core/cql/Statement;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;")
                ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thizObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();

        if (seqSpace.getConfig() == null || !seqSpace.getConfig().captureSql) {
            return null;
        }

        if (seqSpace.isActiveTransaction()) {
            DBPointcutProperties pointcutProperties = new DBPointcutProperties(className, methodName, Component.CASSANDRA);

            // The driver family is told apart by class name alone: any name containing "oss" gets
            // CassandraDatastax4xTracker, and every other session, such as one under
            // com/datastax/driver, gets CassandraTracker.
            if(className.contains("oss")){
                return new CassandraDatastax4xTracker(pointcutProperties, thizObj, args);
            }

            return new CassandraTracker(pointcutProperties, thizObj, args);
        } else {
            // feedToStackTraceStore records the current stack only when the store is initialized,
            // background auto discovery is enabled and the analyser accepts traces.
            feedToStackTraceStore();
        }
        return null;
    }

}

/*
 * Traces asynchronous Cassandra queries in two halves: executeAsync on a session yields a root
 * tracker that keeps the returned future, and a later set or setException on a Guava
 * AbstractFuture completes or fails that tracker. The halves meet through AsyncTracerService,
 * which is asked for the tracker keyed by the future's hashCode. Nothing happens unless the
 * thread's SequenceSpace has a config with captureSql on.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.cassandra;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

public class CassandraAsyncInterceptorDefinition extends DBInterceptorDefinition {

    public CassandraAsyncInterceptorDefinition() {
        // The class matcher covers both session subclasses and the future class, so one definition
        // sees the query start and its completion.
        super(CassandraAsyncInterceptorDefinition.class.getName(), 
                new AnyClassTypeMatcher(new ClassTypeMatcher("com/datastax/driver/core/AbstractSession"), new ClassMatcher("com/google/common/util/concurrent/AbstractFuture")), null, 
                new ManyMethodMatcher( 
                    new MethodMatcher("executeAsync", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;"),
                    new MethodMatcher("set", "(Ljava/lang/Object;)Z"),
                    new MethodMatcher("setException", "(Ljava/lang/Throwable;)Z")
                ));
    }   

    @Override
    public Tracker getTracker(String className, String methodName, Object thizObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();

        if (seqSpace.getConfig() == null || !seqSpace.getConfig().captureSql) {
            return null;
        }

        // set and setException pass this test in any transaction state; only executeAsync needs an
        // active transaction, and without one it reaches the else branch.
        if (seqSpace.isActiveTransaction() || !methodName.equals("executeAsync")) {
            
            if (methodName.equals("executeAsync")) {

                DBPointcutProperties pointcutProperties = new DBPointcutProperties(className, methodName, Component.CASSANDRA);
                
                return new CallerAsyncRootTracker(pointcutProperties, thizObj, args) {
                    @Override
                    public void quit(int opCode, Object returnObj) {
                        // super.quit runs before the returned future is attached as the callback
                        // object, and that future is what the later set or setException call is
                        // looked up by.
                        super.quit(opCode, returnObj);
                        setCallbackObj(returnObj);
                        JavaAgent.logger.info("++++++++++++ Return Future id: " + returnObj.hashCode());
                    }
                };
            } else { // callback
                // The key is the completing future's hashCode, the same value logged for the
                // returned future on the executeAsync path; a null result means nothing was found
                // and the call is ignored.
                CallerAsyncRootTracker tracker = AsyncTracerService.getInstance().evictTracker(thizObj.hashCode());

                JavaAgent.logger.info("++++++++++++ Callback Future id: " + thizObj.hashCode());

                if (tracker != null) {
                    if (methodName.equals("set")) {
                        // Any method other than set reaching here is setException, whose only
                        // argument is the Throwable.
                        tracker.markCompleted(args[0]);
                    } else {
                        tracker.markFailed((Throwable) args[0]);
                    }
                }
                return null;
            }
        } else {
            feedToStackTraceStore();
        }
        return null;
    }
}

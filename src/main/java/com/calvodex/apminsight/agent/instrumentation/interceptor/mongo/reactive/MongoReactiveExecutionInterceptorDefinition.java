/*
 * Traces the completion of asynchronous MongoDB commands by intercepting executeAsync on a
 * ProtocolExecutor and onResult on a SingleResultCallback, with getTracker choosing what to do by
 * method name. executeAsync opens a MongoReactiveExecutionTracker around the command. onResult
 * opens no tracker of its own. Instead it takes the MongoReactiveOperationsTracker that
 * AsyncTracerService holds under the callback's hash code and marks it completed or failed, so
 * that tracker must be registered under that key before the callback fires.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.reactive;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.mongodb.reactive.MongoReactiveExecutionTracker;
import com.calvodex.apminsight.agent.trackers.mongodb.reactive.MongoReactiveOperationsTracker;

/**
 * Interceptor for mongodb reactive client
 */
public class MongoReactiveExecutionInterceptorDefinition extends TracingInterceptorDefinition {

	public MongoReactiveExecutionInterceptorDefinition() {
		super(MongoReactiveExecutionInterceptorDefinition.class.getName(),
				new AnyClassTypeMatcher(
						new InterfaceTypeMatcher("com/mongodb/internal/connection/ProtocolExecutor"),
						new InterfaceTypeMatcher("com/mongodb/internal/async/SingleResultCallback")
				),
				null,
				new ManyMethodMatcher(
						new MethodMatcher("executeAsync", "(Lcom/mongodb/internal/connection/CommandProtocol;Lcom/mongodb/internal/connection/InternalConnection;Lcom/mongodb/internal/session/SessionContext;Lcom/mongodb/internal/async/SingleResultCallback;)V"),
						new MethodMatcher("onResult","(Ljava/lang/Object;Ljava/lang/Throwable;)V")
				)
		);
	}

	@Override
	public Tracker getTracker(String className, String methodName, Object thisObj, Object[] methodParams) {
		// Any method name other than the two cases falls through to the final return null, and so
		// does onResult, so the callback itself is never wrapped by a tracker.
		switch(methodName){
			case "executeAsync":
				return new MongoReactiveExecutionTracker(new BasicPointcutProperties(className, methodName), thisObj, methodParams);
			case "onResult":
				// Because the tracker is looked up by the callback's hash code, a callback with no
				// registered tracker yields null and nothing is marked.
				MongoReactiveOperationsTracker tracker = (MongoReactiveOperationsTracker) AsyncTracerService.getInstance().evictTracker(thisObj.hashCode());
				if(tracker != null) {
					// A non-null result takes priority over the throwable. When both are null the
					// operation succeeded with a void result, so the tracker is completed.
					if (methodParams[0] != null) {
						// The non-null result object is handed to the tracker so it can record
						// what the operation returned.
						tracker.markCompleted(methodParams[0]);
					} else if (methodParams[1] != null) {
						tracker.markFailed((Throwable) methodParams[1]);
					} else {
						tracker.markCompleted(methodParams[0]);
					}
				}
		}
		return null;
	}
}

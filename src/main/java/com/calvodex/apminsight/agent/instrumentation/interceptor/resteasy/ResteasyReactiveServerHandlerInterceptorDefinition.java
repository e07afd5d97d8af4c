/*
 * Follows a request through RESTEasy Reactive in three stages, each handing a tracker to the next.
 * beginProcessing on RestInitialHandler opens a ResteasyRectiveServerHandlerTracker for the
 * request. handle, called while that tracker is the thread's current open tracker, opens a
 * ResteasyInitialHandleTracker as its child. run on an AbstractResteasyReactiveContext then takes
 * the handle tracker that AsyncTracerService holds under the context's hash code and opens a run
 * tracker tied to it. A call that arrives without its earlier stage gets no tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.resteasy;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.resteasy.AbstractResteasyReactiveContextRunTracker;
import com.calvodex.apminsight.agent.trackers.resteasy.ResteasyInitialHandleTracker;
import com.calvodex.apminsight.agent.trackers.resteasy.ResteasyRectiveServerHandlerTracker;

public class ResteasyReactiveServerHandlerInterceptorDefinition extends TracingInterceptorDefinition {

		public ResteasyReactiveServerHandlerInterceptorDefinition() {
				super(
						ResteasyReactiveServerHandlerInterceptorDefinition.class.getName(),
						new AnyClassTypeMatcher(
								new ClassMatcher("org/jboss/resteasy/reactive/server/handlers/RestInitialHandler"),
								new ClassMatcher("org/jboss/resteasy/reactive/common/core/AbstractResteasyReactiveContext")
						),
						null,
						new ManyMethodMatcher(
								new MethodMatcher(
										"beginProcessing", new String[]{
										"(Ljava/lang/Object;)V",
										"(Ljava/lang/Object;Ljava/lang/Throwable;)V",
								}
								),
								new MethodMatcher(
										"handle", "(Lorg/jboss/resteasy/reactive/server/core/ResteasyReactiveRequestContext;)V"
								),
								new MethodMatcher(
										"run", "()V"
								)
						)
				);
		}

		@Override
		public Tracker getTracker(final String className, final String methodName, final Object thisObj, final Object[] methodParams) {
				if (methodName.equals("beginProcessing")) {
						// Both beginProcessing overloads take the request object first, so the
						// extra Throwable in the second form is not passed on to the tracker.
						return new ResteasyRectiveServerHandlerTracker(new BasicPointcutProperties(className, methodName), methodParams[0]);
				} else if (methodName.equals("handle")) {
						if (methodParams[0] != null) {
								// The parent is read from the per-thread sequence book, so handle
								// must run on the same thread as the beginProcessing call that
								// opened it. Any other open tracker, or none, means no child is
								// created.
								final Tracker currOpenTracker = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();
								if (currOpenTracker instanceof ResteasyRectiveServerHandlerTracker) {
										return new ResteasyInitialHandleTracker(new BasicPointcutProperties(className, methodName), thisObj, methodParams, (ResteasyRectiveServerHandlerTracker) currOpenTracker);
								} else {
										JavaAgent.logger.debug("[ResteastReactiveServerInterceptor] currOpenTracker is not an instance of ResteasyRectiveServerHandlerTracker.");
								}
						} else {
								JavaAgent.logger.debug("[ResteastReactiveServerInterceptor] args is null");
						}
				} else if (methodName.equals("run")) {
						// Lookup is by the context's hash code. A context with no stored handle
						// tracker returns null, and run is left untraced.
						final ResteasyInitialHandleTracker handleTracker = (ResteasyInitialHandleTracker) AsyncTracerService.getInstance().evictTracker(thisObj.hashCode());
						if (handleTracker != null) {
								JavaAgent.logger.debug("[ResteastReactiveServerInterceptor] evicted handle tracker");
								return new AbstractResteasyReactiveContextRunTracker(new BasicPointcutProperties(className, methodName), handleTracker, thisObj);
						}
				}
				return null;
		}
}

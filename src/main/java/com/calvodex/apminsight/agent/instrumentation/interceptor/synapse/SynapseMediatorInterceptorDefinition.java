/*
 * Links a Synapse asynchronous message injection to the mediation that later runs for the same
 * message. It matches the Synapse environment, sequence mediators and Mediator implementations on
 * injectAsync(MessageContext, SequenceMediator) and mediate(MessageContext). On injectAsync a
 * caller-side async root tracker is made. On mediate a tracker is fetched from AsyncTracerService
 * by the message context's hash code and, if found, wrapped as the callee side, so the two calls
 * join through that shared service.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.synapse;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

public class SynapseMediatorInterceptorDefinition extends TracingInterceptorDefinition {

    public SynapseMediatorInterceptorDefinition() {
        super( SynapseMediatorInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("org/apache/synapse/core/axis2/Axis2SynapseEnvironment"), new ClassMatcher("org/apache/synapse/mediators/base/SequenceMediator"),
                        new InterfaceTypeMatcher("org/apache/synapse/Mediator"), new ClassTypeMatcher("org/apache/synapse/mediators/AbstractMediator"),new ClassTypeMatcher("org/apache/synapse/mediators/AbstractListMediator"),new ClassTypeMatcher("org/apache/synapse/mediators/db/AbstractDBMediator"),
                        new ClassTypeMatcher("org/apache/synapse/mediators/FilterMediator")),null,new ManyMethodMatcher(new MethodMatcher("injectAsync",
                        "(Lorg/apache/synapse/MessageContext;Lorg/apache/synapse/mediators/base/SequenceMediator;)V"), new MethodMatcher("mediate", "(Lorg/apache/synapse/MessageContext;)Z")));
    }

    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        BasicPointcutProperties bp = new BasicPointcutProperties(className, methodName);
        Tracker t=null;
        if (methodName.equals("injectAsync")) {
            // The message context, args[0], becomes the callback object of the caller tracker.
            t=new CallerAsyncRootTracker(bp, thisObj, args);
            ((CallerAsyncRootTracker) t).setCallbackObj(args[0]);
          } else {
            // Every matched mediate call asks for a tracker kept under the message context's hash
            // code. With none found, null is returned and that mediate call gets no tracker.
            t = AsyncTracerService.getInstance().evictTracker((args[0].hashCode()));
            t = t!=null ? new CalleeAsyncRootTracker(bp, (CallerAsyncRootTracker)t) : t;
        
          }
      return t;
    }
}

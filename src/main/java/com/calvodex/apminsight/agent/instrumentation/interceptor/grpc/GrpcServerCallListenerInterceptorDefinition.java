/*
 * Matches onHalfClose() on classes of type io/grpc/ServerCall$Listener and times each call with a
 * plain MethodTracker. Unlike the gRPC-specific definitions, it reads no holding space and
 * attaches no gRPC status or headers.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.grpc;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

public class GrpcServerCallListenerInterceptorDefinition extends TracingInterceptorDefinition {


    public GrpcServerCallListenerInterceptorDefinition() {
        super(
                GrpcServerCallListenerInterceptorDefinition.class.getName(),
                new ClassTypeMatcher("io/grpc/ServerCall$Listener"),
                null,
                new MethodMatcher("onHalfClose","()V")
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {



        // A fresh tracker is built on every invocation, keeping only the class name, the method
        // name, the receiver and the arguments.
        return new MethodTracker(
                new BasicPointcutProperties(className, methodName),
                thisObj, args
        );
    }
}

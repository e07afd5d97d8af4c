/*
 * Hooks gRPC channel call creation by matching newCall(MethodDescriptor, CallOptions) on classes
 * of type io/grpc/Channel or io/grpc/ManagedChannel. Each matched invocation gets its own
 * GrpcChannelTracker, built from the class and method names plus the receiver and the argument
 * array, so this definition keeps no state between calls.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.grpc;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.grpc.GrpcChannelTracker;

public class GrpcChannelInterceptorDefinition  extends TracingInterceptorDefinition{

    public GrpcChannelInterceptorDefinition(){
        super(GrpcChannelInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassTypeMatcher("io/grpc/Channel"),new ClassTypeMatcher("io/grpc/ManagedChannel")),
                null,
                new MethodMatcher("newCall","(Lio/grpc/MethodDescriptor;Lio/grpc/CallOptions;)Lio/grpc/ClientCall;")
                );
    }
    @Override
    public Tracker getTracker(String ClassName, String methodName, Object thisObj, Object[] args) {
        BasicPointcutProperties pointcut=new BasicPointcutProperties(ClassName,methodName);
        // The arguments are passed through as received, so the tracker sees the MethodDescriptor
        // at index 0 and the CallOptions at index 1, in the order of the matched descriptor.
        return new GrpcChannelTracker(pointcut,thisObj,args);
    }
}

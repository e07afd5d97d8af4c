/*
 * Handles halfClosed() on any implementation of io/grpc/internal/ServerStreamListener without
 * building anything new. The tracker is looked up in HandHoldingSpace with the listener object as
 * its key, so the result depends entirely on something having been stored there under that
 * listener first.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.grpc;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.HandHoldingSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.grpc.GrpcServerCallTracker;

/**
 * Intercepts halfClosed on the server stream listener and returns the server call tracker
 * held for that listener in the holding space.
 */
public class GrpcServerCallInterceptorDefinition extends TracingInterceptorDefinition {


    public GrpcServerCallInterceptorDefinition() {
        super(
                GrpcServerCallInterceptorDefinition.class.getName(),
                new InterfaceTypeMatcher("io/grpc/internal/ServerStreamListener"),
                null,
                new MethodMatcher("halfClosed","()V")
        );
    }


    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // getObjectWithID is a lookup and not a removal. When nothing is held for this listener
        // the result is null, and an object of another type under this key would cause a
        // ClassCastException.
        GrpcServerCallTracker t = (GrpcServerCallTracker) HandHoldingSpace.SPACE.get().getObjectWithID(thisObj);
        return t;
    }
}

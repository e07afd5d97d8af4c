/*
 * Pairs the two ends of a gRPC client call. start(Listener, Metadata) on a ClientCall or
 * ClientCall$Listener type opens a GrpcClientCallTracker tagged with the GRPC component.
 * onClose(Status, Metadata) opens nothing: it takes a tracker out of AsyncTracerService by the
 * receiver's hash code and passes it the closing status and trailing metadata. The onClose path
 * therefore only has an effect if a tracker was stored under that same hash code before it runs.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.grpc;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.grpc.GrpcClientCallTracker;

public class GrpcClientCallInterceptorDefinition extends TracingInterceptorDefinition {


    public GrpcClientCallInterceptorDefinition() {
        super(
                GrpcClientCallInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassTypeMatcher("io/grpc/ClientCall"),
                        new ClassTypeMatcher("io/grpc/ClientCall$Listener")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("start","(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V"),
                        new MethodMatcher("onClose","(Lio/grpc/Status;Lio/grpc/Metadata;)V")
                )
        );

    }
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {

        // The method matcher admits only start and onClose, so every name other than start here
        // means onClose.
        if(methodName.equals("start")){
            // The anonymous subclass changes only getComponent, so this tracker reports GRPC
            // instead of the default component of BasicPointcutProperties.
            return new GrpcClientCallTracker(new BasicPointcutProperties(className, methodName) {
                @Override
                public Component getComponent(){
                    return Component.GRPC;
                }
            }, thisObj, args);
        } else {
            // The cast assumes that whatever is stored under this hash code is a
            // GrpcClientCallTracker; a different type stored under the same key would fail here
            // with ClassCastException.
            GrpcClientCallTracker t = (GrpcClientCallTracker) AsyncTracerService.getInstance().evictTracker(thisObj.hashCode());
            if(t!=null){
                // Per the onClose descriptor, args[0] is the io.grpc.Status and args[1] is the
                // trailing io.grpc.Metadata.
                t.setStatus(args[0]);
                t.getDTHeaderFromResponse(args[1]);
            }
            // Returning null means onClose never opens a new tracker; its data goes only into the
            // tracker found above.
            return null;
        }
    }
}

/*
 * Follows a gRPC server call through the server transport listener and the ServerStream.
 * startCall, in both matched signatures, builds a GrpcServerTracker and returns it. wrapMethod
 * also builds one but returns null, and a later startWrappedCall returns the GrpcServerTracker
 * found in HandHoldingSpace under its first argument. Both start paths record whether the request
 * metadata carries the distributed tracing header. close and cancel on the stream consume the
 * GrpcServerCallTracker held for that stream and set its status; close also sets the response
 * header, but only when the request had that header.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.grpc;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.HandHoldingSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.grpc.GrpcMetadataHandler;
import com.calvodex.apminsight.agent.trackers.grpc.GrpcServerCall;
import com.calvodex.apminsight.agent.trackers.grpc.GrpcServerCallTracker;
import com.calvodex.apminsight.agent.trackers.grpc.GrpcServerTracker;

public class GrpcServerListenerInterceptorDefinition extends TracingInterceptorDefinition {


    public GrpcServerListenerInterceptorDefinition() {
        super(
                GrpcServerListenerInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("io/grpc/internal/ServerImpl$ServerTransportListenerImpl"),
                        new InterfaceTypeMatcher("io/grpc/internal/ServerStream")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("wrapMethod", "(Lio/grpc/internal/ServerStream;Lio/grpc/ServerMethodDefinition;Lio/grpc/internal/StatsTraceContext;)Lio/grpc/ServerMethodDefinition;"),
                        new MethodMatcher("startWrappedCall", "(Ljava/lang/String;Lio/grpc/internal/ServerImpl$ServerTransportListenerImpl$ServerCallParameters;Lio/grpc/Metadata;)Lio/grpc/internal/ServerStreamListener;"),
                        new MethodMatcher("startCall", "(Lio/grpc/internal/ServerStream;Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/Metadata;Lio/grpc/Context$CancellableContext;Lio/grpc/internal/StatsTraceContext;Lio/perfmark/Tag;)Lio/grpc/internal/ServerStreamListener;"),
                        new MethodMatcher("startCall","(Lio/grpc/internal/ServerStream;Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/Metadata;Lio/grpc/Context$CancellableContext;Lio/grpc/internal/StatsTraceContext;)Lio/grpc/internal/ServerStreamListener;"),
                        new MethodMatcher("close", "(Lio/grpc/Status;Lio/grpc/Metadata;)V"),
                        new MethodMatcher("cancel","(Lio/grpc/Status;)V")
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {

        // Only startCall and wrapMethod reach the constructor; for wrapMethod the constructor call
        // is the only effect here, since the tracker is dropped.
        if(methodName.equals("startCall") || methodName.equals("wrapMethod")) {
            BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
            GrpcServerTracker serverTracker = new GrpcServerTracker(
                    pointcut, thisObj, args
            );
            if(methodName.equals("startCall")) {
                // Both startCall descriptors place the request Metadata at index 3, after the
                // ServerStream, the method name and the ServerMethodDefinition, so one index
                // covers both overloads.
                checkDTHeaderInRequest(args[3], serverTracker.getServerCall());
                return serverTracker;
            }
            return null;
        } else if(methodName.equals("startWrappedCall")){
            // Per the startWrappedCall descriptor, args[0] is the method name String, so the
            // lookup key is that string, and args[2] is the request Metadata.
            GrpcServerTracker serverTracker = (GrpcServerTracker) HandHoldingSpace.SPACE.get().getObjectWithID(args[0]);
            if(serverTracker!=null){
                checkDTHeaderInRequest(args[2], serverTracker.getServerCall());
            }
            return serverTracker;
        } else {
            // consumeObject is keyed by the stream receiving close or cancel. When nothing is held
            // for that stream, the call below returns early and nothing is recorded.
            GrpcServerCallTracker serverCallTracker = (GrpcServerCallTracker) HandHoldingSpace.SPACE.get().consumeObject(thisObj);
            if(serverCallTracker == null) return null;
            // The close check must come before args[1] is read. cancel has only a Status
            // parameter, so its argument array has no index 1.
            if(methodName.equals("close") && serverCallTracker.isDTHeaderPresent()) {
                serverCallTracker.setResponseHeader(args[1]);
            }
            // args[0] is the Status for both close and cancel, so this line serves both methods.
            serverCallTracker.setStatus(args[0]);
            return null;
        }
    }

    /**
     * Looks only for whether the header name is present in the metadata; the value is not read
     * here, and the result is a boolean stored on the server call.
     */
    private void checkDTHeaderInRequest(Object metadata, GrpcServerCall serverCall) {
        boolean isDTHeaderPresent = GrpcMetadataHandler.containsHeader(metadata, "X-Site24x7-Id");
        serverCall.setDtHeaderPresent(isDTHeaderPresent);
    }
}

/*
 * Traces Micronaut's Netty routing handler: each channelRead0 call opens a MicronautNettyTracker
 * for the incoming request, and a later writeFinalNettyResponse call finds that tracker as the
 * root of the current SequenceSpace and attaches the outgoing response to it. The write step
 * creates no tracker of its own and relies on the read step having made the root tracker first.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.micronaut;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.ServerHttpResponse;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautHttpResponse;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautNettyTracker;

/**
 * Interceptor for Micronaut netty servers
 */
public class MicronautNettyInterceptorDefinition extends TracingInterceptorDefinition {
    /**
     * Only RoutingInBoundHandler is matched; writeFinalNettyResponse is listed with three
     * descriptors so the hook binds whether the second parameter is an HttpRequest, an
     * AtomicReference or a NettyHttpRequest, and in every form the first argument is the
     * MutableHttpResponse later read as args[0].
     */
    public MicronautNettyInterceptorDefinition() {
        super(MicronautNettyInterceptorDefinition.class.getName(),
                new ClassMatcher("io/micronaut/http/server/netty/RoutingInBoundHandler"),
                null,
                new ManyMethodMatcher(new MethodMatcher("channelRead0","(Lio/netty/channel/ChannelHandlerContext;Lio/micronaut/http/HttpRequest;)V"),
                        new MethodMatcher("writeFinalNettyResponse",
                                new String[]{"(Lio/micronaut/http/MutableHttpResponse;Lio/micronaut/http/HttpRequest;Lio/netty/channel/ChannelHandlerContext;)V",
                                "(Lio/micronaut/http/MutableHttpResponse;Ljava/util/concurrent/atomic/AtomicReference;Lio/netty/channel/ChannelHandlerContext;)V",
                                "(Lio/micronaut/http/MutableHttpResponse;Lio/micronaut/http/server/netty/NettyHttpRequest;Lio/micronaut/http/server/netty/handler/PipeliningServerHandler$OutboundAccess;)V" })
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // The method name decides the role: only channelRead0 returns a tracker, built from the
        // handler instance and the raw arguments.
        if(methodName.equals("channelRead0")) {
            return new MicronautNettyTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
        } else if(methodName.equals("writeFinalNettyResponse")) {
            submitResponseDataToRequestTracker(thisObj, args);
        }
        // Reached for writeFinalNettyResponse and any other name, so the response write itself is
        // never timed as a separate tracker.
        return null;
    }

    private void submitResponseDataToRequestTracker(Object thisObj, Object[] args) {
        SequenceSpace sequence = SequenceSpace.SEQUENCE_BOOK.get();
        // With no trackers in the sequence there is no request to attach the response to, so
        // nothing happens.
        if (sequence.currentTrackersCount() > 0) {
            Tracker rootTracker = sequence.getRootTracker();
            // Only a request opened by channelRead0 is completed here; a root tracker of any other
            // kind is left as it was.
            if (rootTracker instanceof MicronautNettyTracker) {
                MicronautNettyTracker tracker = (MicronautNettyTracker) rootTracker;
                // The tracker receives both the wrapped response and the raw response object; the
                // wrapper feeds the header step on the next line.
                ServerHttpResponse response = new MicronautHttpResponse(args[0]);tracker.setHttpResponseObj(args[0]);
                tracker.setDTResponseHeader(response);
                // Completion is set only after the response object and header have been handed
                // over.
                tracker.setTrackingComplete(true);
            }
        }
    }
}

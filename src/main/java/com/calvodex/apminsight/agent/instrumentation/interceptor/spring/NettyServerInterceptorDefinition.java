/*
 * Hooks the two-argument channelRead of the Reactor Netty HTTP server traffic handler and, when
 * the message read is a DefaultHttpRequest, returns a NettyServerTracker built for that request;
 * all other reads get null.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

public class NettyServerInterceptorDefinition extends TracingInterceptorDefinition {

    public NettyServerInterceptorDefinition() {
        // Class names use the JVM internal slash form, and the descriptor selects
        // channelRead(ChannelHandlerContext, Object) returning void.
        super(NettyServerInterceptorDefinition.class.getName(), new ClassMatcher("reactor/netty/http/server/HttpTrafficHandler"), null,
                new MethodMatcher("channelRead", "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;)V" ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] params) {
        // The exact runtime class name is compared, so subclasses of DefaultHttpRequest and any
        // other message read here yield null.
        if (params != null && params.length == 2 && params[1].getClass().getName().equals("io.netty.handler.codec.http.DefaultHttpRequest")) {
            BasicPointcutProperties pointcutProperties = new BasicPointcutProperties(className, methodName);
            return new NettyServerTracker(pointcutProperties, params[1]);
        }
        return null;
    }
}

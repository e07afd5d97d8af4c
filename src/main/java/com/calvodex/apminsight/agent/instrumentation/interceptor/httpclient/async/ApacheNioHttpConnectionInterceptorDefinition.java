/*
 * Creates a tracker on each event of the Apache HttpCore NIO server and client event handlers.
 * requestReceived (server side) and requestReady (client side) build an
 * ApacheNioHttpRequestTracker, with the flag set to false and true respectively. responseReady and
 * responseReceived build the nested response tracker instead, using HttpClientPointcutProperties.
 * Every matched event returns a new tracker, so getTracker never returns null here.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.async.apache.nio.ApacheNioHttpRequestTracker;

public class ApacheNioHttpConnectionInterceptorDefinition extends TracingInterceptorDefinition {
    public ApacheNioHttpConnectionInterceptorDefinition() {
        super(ApacheNioHttpConnectionInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher(" org/apache/http/nio/NHttpServerEventHandler"),
                        new InterfaceTypeMatcher(" org/apache/http/nio/NHttpClientEventHandler")
                ), null,
                new ManyMethodMatcher(
                        new MethodMatcher("requestReceived", "(Lorg/apache/http/nio/NHttpServerConnection;)V"),
                        new MethodMatcher("responseReady", "(Lorg/apache/http/nio/NHttpServerConnection;)V"),
                        new MethodMatcher("requestReady", "(Lorg/apache/http/nio/NHttpClientConnection;)V"),
                        new MethodMatcher("responseReceived", "(Lorg/apache/http/nio/NHttpClientConnection;)V")
                ));
    }


    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        BasicPointcutProperties pp = null;
        Tracker t = null;

        // Only four methods are matched, so the default branch handles responseReady and
        // responseReceived.
        switch (methodName) {
            case "requestReceived":
                pp = new BasicPointcutProperties(className, methodName);
                // The false flag marks the server-side requestReceived event.
                t = new ApacheNioHttpRequestTracker(pp, thisObj, args, false);
                break;
            case "requestReady":
                JavaAgent.logger.warn("**** " + className + "." + methodName, new Exception());
                pp = new BasicPointcutProperties(className, methodName);
                // The true flag marks the client-side requestReady event.
                t = new ApacheNioHttpRequestTracker(pp, thisObj, args, true);
                break;
            default:
                // Response events use the HTTP client pointcut properties, while request events
                // use the basic ones.
                pp = new HttpClientPointcutProperties(className, methodName);
                t = new ApacheNioHttpRequestTracker.ApacheNioHttpServerResponseTracker(pp, thisObj, args);
                break;
        }

        return t;
    }
}

/*
 * Traces outgoing Reactor Netty HTTP client calls by intercepting the send overload on
 * HttpClientFinalizer that takes a BiFunction and returns a ResponseReceiver; each such call gets
 * a new ReactorHttpClientTracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring.gateway;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.ReactorHttpClientTracker;

/**
 * Captures reactor.netty.http.client.HttpClientFinalizer.send
 */
public class ReactorHttpClientInterceptorDefinition extends TracingInterceptorDefinition {
    public ReactorHttpClientInterceptorDefinition() {
        super(ReactorHttpClientInterceptorDefinition.class.getName(), //No i18n
                new ClassMatcher("reactor/netty/http/client/HttpClientFinalizer"), //No i18n
                null,
                new MethodMatcher("send", "(Ljava/util/function/BiFunction;)Lreactor/netty/http/client/HttpClient$ResponseReceiver;"));
    }
    /**
     * The client-specific HttpClientPointcutProperties is built from the class and method names.
     * The finalizer instance and the argument array, holding the BiFunction, are handed to the
     * tracker unchanged.
     */
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        return new ReactorHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args);
    }
}

package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.InternalSunHttpClientTracker;

public class InternalSunHttpClientInterceptorDefinition extends TracingInterceptorDefinition {
    public InternalSunHttpClientInterceptorDefinition() {
        super(
                InternalSunHttpClientInterceptorDefinition.class.getName(),
                new ClassMatcher("sun/net/www/http/HttpClient"),
                null,
                new MethodMatcher("parseHTTP","/.*/")
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        BasicPointcutProperties p = new BasicPointcutProperties(className,methodName);
        // The receiver, which is the internal HttpClient instance, and the raw argument array are
        // passed on unchanged for the tracker to read.
        return new InternalSunHttpClientTracker(p,thisObj, args);

    }
}

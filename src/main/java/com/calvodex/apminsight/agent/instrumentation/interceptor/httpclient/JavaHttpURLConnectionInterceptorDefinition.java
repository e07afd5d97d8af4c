/*
 * Instruments java/net/HttpURLConnection, matched both by class name and by type, on connect(),
 * getResponseCode() and getInputStream(). Every matched call gets its own
 * HttpURLConnectionTracker. Unlike the java.net.http definition, nothing here checks for an
 * already open tracker, so one connection used through several of these methods reaches the
 * tracker constructor once per call.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.HttpURLConnectionTracker;

public class JavaHttpURLConnectionInterceptorDefinition extends TracingInterceptorDefinition {
    public JavaHttpURLConnectionInterceptorDefinition() {
        super(
                JavaHttpURLConnectionInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("java/net/HttpURLConnection"),
                        new ClassTypeMatcher("java/net/HttpURLConnection")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("connect", "()V"),
                        new MethodMatcher("getResponseCode", "()I"),
                        new MethodMatcher("getInputStream", "()Ljava/io/InputStream;")
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        BasicPointcutProperties p = new BasicPointcutProperties(className,methodName);
        // No method-name branching is done: all three matched methods produce the same tracker
        // type, with the method name carried in the pointcut properties.
        return new HttpURLConnectionTracker(p,thisObj,args);
    }
}

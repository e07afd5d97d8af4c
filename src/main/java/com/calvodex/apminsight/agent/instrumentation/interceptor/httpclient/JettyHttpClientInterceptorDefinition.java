package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.JettyHttpClientTracker;

/**
 * Traces the blocking send() of the Jetty HttpClient request API (Jetty 9 to 11).
 */
public class JettyHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public JettyHttpClientInterceptorDefinition() {
        super(JettyHttpClientInterceptorDefinition.class.getName(),
                new InterfaceTypeMatcher("org/eclipse/jetty/client/api/Request"),
                null,
                new MethodMatcher("send", "()Lorg/eclipse/jetty/client/api/ContentResponse;"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker() instanceof JettyHttpClientTracker) {
            return null;
        }
        // The intercepted object is the request itself. It is also passed as args[0], where the
        // tracker reads request headers, parameters and size; send() has no arguments.
        return new JettyHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, new Object[]{thisObj});
    }
}

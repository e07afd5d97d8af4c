/*
 * Intercepts execute() on okhttp3 Call implementations and opens an OkHttpClientTracker for the
 * outermost call only. getRequest reads the Request from the call by reflection, and getTracker
 * passes it to the tracker as the only argument. If that read fails, the tracker gets execute's
 * own arguments instead.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.OkHttpClientTracker;

import java.lang.reflect.Method;

/**
 * Traces blocking OkHttp calls: execute on any okhttp3 Call implementation (RealCall in 3.x and
 * 4.x).
 */
public class OkHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public OkHttpClientInterceptorDefinition() {
        super(OkHttpClientInterceptorDefinition.class.getName(),
                new InterfaceTypeMatcher("okhttp3/Call"),
                null,
                new MethodMatcher("execute", "()Lokhttp3/Response;"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // An execute reached while an OkHttp tracker is already open adds no second tracker.
        if (SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker() instanceof OkHttpClientTracker) {
            return null;
        }
        // execute() has no arguments. The call's request is passed as args[0], where the tracker
        // reads request headers, parameters and size.
        Object request = getRequest(thisObj);
        // When getRequest returns null, the tracker gets execute's original args, which hold no
        // request.
        return new OkHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, request != null ? new Object[]{request} : args);
    }

    private Object getRequest(Object callObj) {
        try {
            // getMethod finds public methods, inherited ones included. setAccessible lets the call
            // succeed even when the implementing class itself is not public.
            Method m = callObj.getClass().getMethod("request");
            m.setAccessible(true);
            return m.invoke(callObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[OkHttpClientInterceptor] Unable to get the request of the call. Exception: " + th.getMessage());
            return null;
        }
    }
}

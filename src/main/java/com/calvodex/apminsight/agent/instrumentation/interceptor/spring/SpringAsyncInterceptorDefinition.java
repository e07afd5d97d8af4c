package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces Spring Async methods. They run on an executor thread with nothing open, so each call
 * gets a method tracker, which starts a background transaction there.
 */
public class SpringAsyncInterceptorDefinition extends AnnotationInterceptorDefinition {

    public SpringAsyncInterceptorDefinition() {
        super(SpringAsyncInterceptorDefinition.class.getName(),
                new AnnotationMatcher("Lorg/springframework/scheduling/annotation/Async;"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
        // On a class-level Async every method is matched; synthetic lambda bodies get no tracker.
        if (methodName.startsWith("lambda$")) {
            return null;
        }
        return new MethodTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}

package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * A class and method definition that traces each matched call as a method tracker, unless a
 * subclass gives its own tracker.
 */
public class TracingInterceptorDefinition extends MethodInterceptorDefinition {

    public TracingInterceptorDefinition(String name, ClassTypeMatcher classMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
        super(name, classMatcher, excludeMethodMatcher, includeMethodMatcher);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        return new MethodTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}

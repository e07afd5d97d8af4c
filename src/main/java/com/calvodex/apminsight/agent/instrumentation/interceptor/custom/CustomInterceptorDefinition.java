package com.calvodex.apminsight.agent.instrumentation.interceptor.custom;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * A definition built at run time for custom instrumentation (instrumentation.conf, the server's
 * custom instrumentation, and automatically discovered background methods). Each call is reported
 * under the configured component, and a call with no transaction open starts a background one.
 */
public class CustomInterceptorDefinition extends TracingInterceptorDefinition {

    private final Component component;

    public CustomInterceptorDefinition(String pointcutName, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher,
                                       MethodMatcher includeMethodMatcher, Component component) {
        super(pointcutName, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
        this.component = component;
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName) {
            @Override
            public Component getComponent() {
                return component;
            }
        };
        // A method tracker is the root when it is the first tracker of the thread, and a child
        // otherwise.
        return new MethodTracker(pointcut, thisObj, args);
    }
}

package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Base of every interceptor definition. A definition names the pointcut (its key in
 * InterceptorDefinitionFactory), tells which methods get probes, and gives the tracker for each
 * call of such a method.
 */
public abstract class InterceptorDefinition {

    private final String pointcutName;

    /**
     * Methods that get probes; null for annotation definitions, whose methods are chosen by
     * annotation.
     */
    public MethodMatcher includeMethodMatcher;

    protected InterceptorDefinition(String pointcutName, MethodMatcher includeMethodMatcher) {
        this.pointcutName = pointcutName;
        this.includeMethodMatcher = includeMethodMatcher;
    }

    /**
     * @return the pointcut name: the key under which InterceptorDefinitionFactory resolves this
     * definition, and the name the woven code passes back on each call
     */
    public String getName() {
        return pointcutName;
    }

    /**
     * @param name       method name
     * @param descriptor method descriptor
     * @return true if the method gets probes for this definition (its class having matched)
     */
    public boolean matchesMethod(String name, String descriptor) {
        return includeMethodMatcher != null && includeMethodMatcher.matches(name, descriptor);
    }

    /**
     * Called at each entry of a woven method, before its body.
     *
     * @return the tracker to close at exit, or null
     */
    public abstract Tracker getTracker(String className, String methodName, Object thisObj, Object[] args);

    /**
     * The form the engine calls; annotations holds the matched annotation values, or null. It
     * hands on to the 4-argument form.
     */
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
        return getTracker(className, methodName, thisObj, args);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name=" + pointcutName + ", include=" + includeMethodMatcher + "]";
    }
}

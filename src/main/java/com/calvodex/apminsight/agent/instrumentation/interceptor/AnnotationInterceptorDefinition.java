package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * A definition that applies to the methods carrying, or declared in a class carrying, an
 * annotation its matcher accepts. Subclasses give the 5-argument getTracker, which receives the
 * annotation values.
 */
public abstract class AnnotationInterceptorDefinition extends InterceptorDefinition {

    private final AnnotationMatcher annotationMatcher;

    protected AnnotationInterceptorDefinition(String name, AnnotationMatcher annotationMatcher) {
        super(name, null);
        this.annotationMatcher = annotationMatcher;
    }

    /**
     * @param annotationDesc type descriptor of an annotation on the method or on its class
     * @return true if the method gets probes for this definition
     */
    public boolean matchesAnnotation(String annotationDesc) {
        return annotationMatcher != null && annotationMatcher.matches(annotationDesc);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        return getTracker(className, methodName, thisObj, args, null);
    }

    @Override
    public abstract Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name=" + getName() + ", annotation=" + annotationMatcher + "]";
    }
}

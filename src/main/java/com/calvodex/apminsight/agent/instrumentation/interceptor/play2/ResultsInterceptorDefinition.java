/*
 * Adds a child tracker for the result-building static methods of play.mvc.Results. It does so only
 * inside an open request, and only for the outermost builder of a nested chain.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.play2;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces the static result builders of play.mvc.Results (ok, notFound, redirect, ...) as children
 * of the action that builds the result.
 */
public class ResultsInterceptorDefinition extends TracingInterceptorDefinition {

    public ResultsInterceptorDefinition() {
        // The name pattern lists the seven builders that are matched; any descriptor is accepted,
        // so every overload of each builder is covered.
        super(ResultsInterceptorDefinition.class.getName(),
                new ClassMatcher("play/mvc/Results"),
                null,
                new MethodMatcher("/ok|created|badRequest|notFound|internalServerError|status|redirect/", "/.*/"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace.currentTrackersCount() == 0) {
            return null;
        }
        // The builders call one another (ok calls status), so only the outermost one is tracked.
        Tracker currOpenTracker = seqSpace.getCurrentOpenTracker();
        // For example, while the tracker for ok is open, its intercepted class equals this
        // className, so the inner status call returns null.
        if (currOpenTracker != null && currOpenTracker.getPointcutProperties() != null
                && className.equals(currOpenTracker.getPointcutProperties().getInterceptedClassName())) {
            return null;
        }
        // thisObj is passed as null because the builders are static and have no instance.
        return new DefaultTracker(new BasicPointcutProperties(className, methodName), null, args);
    }
}

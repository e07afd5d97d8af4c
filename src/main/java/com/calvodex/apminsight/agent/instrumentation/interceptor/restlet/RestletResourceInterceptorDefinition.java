/*
 * Adds a child tracker for Restlet resource methods that carry one of six HTTP-method annotations.
 * A method is left untraced when the thread has no open tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.restlet;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces Restlet resource methods, chosen by their HTTP-method annotation, as children of the
 * request that runs them.
 */
public class RestletResourceInterceptorDefinition extends AnnotationInterceptorDefinition {

    public RestletResourceInterceptorDefinition() {
        // Matches any of Get, Post, Put, Delete, Options and Patch from org.restlet.resource; Head
        // is not in the list, and the annotations argument of getTracker is not read.
        super(RestletResourceInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(new AnnotationMatcher("Lorg/restlet/resource/Get;")
                , new AnnotationMatcher("Lorg/restlet/resource/Post;")
                , new AnnotationMatcher("Lorg/restlet/resource/Put;")
                , new AnnotationMatcher("Lorg/restlet/resource/Delete;")
                , new AnnotationMatcher("Lorg/restlet/resource/Options;")
                , new AnnotationMatcher("Lorg/restlet/resource/Patch;")
        ));
    }

    /**
     * Returning null leaves this call untraced, while the resource method itself still runs.
     */
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
        // Synthetic lambda bodies get no tracker, and neither does a call with no request open.
        if (methodName.startsWith("lambda$") || SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
            return null;
        }
        // The tracker is named from the intercepted class and method, and it also gets the
        // resource instance and the arguments.
        return new DefaultTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}

/*
 * Adds a child tracker for Micronaut controller methods that carry an HTTP-method annotation, but
 * only when the thread already has an open tracker. The constructor supplies the annotation
 * matcher, and getTracker decides for each call.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.micronaut;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces Micronaut controller methods, chosen by their HTTP-method annotation, as children of the
 * request that the Netty server hook opened.
 */
public class MicronautControllerInterceptorDefinition extends AnnotationInterceptorDefinition {

    public MicronautControllerInterceptorDefinition() {
        // Matches any of the seven Micronaut HTTP-method annotations, from Get to Options; the
        // annotations string passed to getTracker is not read.
        super(MicronautControllerInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(new AnnotationMatcher("Lio/micronaut/http/annotation/Get;")
                , new AnnotationMatcher("Lio/micronaut/http/annotation/Post;")
                , new AnnotationMatcher("Lio/micronaut/http/annotation/Put;")
                , new AnnotationMatcher("Lio/micronaut/http/annotation/Delete;")
                , new AnnotationMatcher("Lio/micronaut/http/annotation/Patch;")
                , new AnnotationMatcher("Lio/micronaut/http/annotation/Head;")
                , new AnnotationMatcher("Lio/micronaut/http/annotation/Options;")
        ));
    }

    /**
     * A null result leaves the call untraced, while the controller method still runs.
     */
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
        // Synthetic lambda bodies get no tracker, and neither does a call with no request open.
        if (methodName.startsWith("lambda$") || SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
            return null;
        }
        // The tracker is named from the intercepted class and method, for example BookController
        // and list, and it also receives the controller instance and the call's arguments.
        return new DefaultTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}

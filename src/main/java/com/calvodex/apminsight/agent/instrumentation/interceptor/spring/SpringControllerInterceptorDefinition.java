/*
 * Adds a child tracker for Spring controller methods that carry RequestMapping or one of its GET,
 * POST, PUT, DELETE or PATCH shortcuts, provided the thread already has an open tracker. The
 * constructor supplies the matcher, and getTracker filters each call.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces Spring controller methods, chosen by their request-mapping annotation, as children of
 * the request that the dispatcher or WebFlux hook opened.
 */
public class SpringControllerInterceptorDefinition extends AnnotationInterceptorDefinition {

    public SpringControllerInterceptorDefinition() {
        // Any one of the six mapping annotations selects a method; the annotations string handed
        // to getTracker is ignored.
        super(SpringControllerInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(new AnnotationMatcher("Lorg/springframework/web/bind/annotation/RequestMapping;")
                , new AnnotationMatcher("Lorg/springframework/web/bind/annotation/GetMapping;")
                , new AnnotationMatcher("Lorg/springframework/web/bind/annotation/PostMapping;")
                , new AnnotationMatcher("Lorg/springframework/web/bind/annotation/PutMapping;")
                , new AnnotationMatcher("Lorg/springframework/web/bind/annotation/DeleteMapping;")
                , new AnnotationMatcher("Lorg/springframework/web/bind/annotation/PatchMapping;")
        ));
    }

    /**
     * Null means no tracker for this call; the controller method runs as usual.
     */
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
        // Synthetic lambda bodies get no tracker, and neither does a call with no request open.
        if (methodName.startsWith("lambda$") || SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
            return null;
        }
        // The tracker is named from the class and method, for example OrderController and create,
        // with the controller instance and the arguments passed along.
        return new DefaultTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}

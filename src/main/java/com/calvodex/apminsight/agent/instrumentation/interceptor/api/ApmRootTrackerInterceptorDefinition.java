/*
 * Picks the tracker for each call of a method carrying ApmRootTracker. It reads the annotation and
 * builds the pointcut through the helpers of ApmTrackerInterceptorDefinition. The count of open
 * trackers on the thread then decides between a child of the running transaction and the root of a
 * new one, which txnName can rename.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.api;

import com.calvodex.apminsight.agent.api.ApmRootTracker;
import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.lang.annotation.Annotation;

/**
 * Traces methods annotated with the agent API's ApmRootTracker. With no transaction open the
 * method starts a background transaction named by txnName; inside one it is a plain child, as with
 * ApmTracker.
 */
public class ApmRootTrackerInterceptorDefinition extends AnnotationInterceptorDefinition {

    public ApmRootTrackerInterceptorDefinition() {
        super(ApmRootTrackerInterceptorDefinition.class.getName(),
                new AnnotationMatcher("L" + ApmRootTracker.class.getName().replace('.', '/') + ";"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
        // This may be null when the annotation cannot be read. createPointcut then falls back to
        // class.method and APP CODE.
        Annotation annotation = ApmTrackerInterceptorDefinition.findAnnotation(className, methodName, thisObj, args, ApmRootTracker.class.getSimpleName());
        PointcutProperties pointcut = ApmTrackerInterceptorDefinition.createPointcut(className, methodName, annotation);
        final String txnName = ApmTrackerInterceptorDefinition.getValue(annotation, "txnName");
        // A count above zero means this thread already has a transaction open, so the call only
        // adds a child.
        if (SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() != 0) {
            return new DefaultTracker(pointcut, thisObj, args);
        }
        if (txnName == null || txnName.length() == 0) {
            // Without a readable txnName the transaction keeps the class.method name.
            return new MethodTracker(pointcut, thisObj, args);
        }
        // Overriding assignSequenceName gives the transaction the name txnName in place of
        // class.method, so txnName "nightlyReport" becomes the sequence name. It also sets
        // hasMetric.
        return new MethodTracker(pointcut, thisObj, args) {
            @Override
            protected String assignSequenceName() {
                seqName = txnName;
                hasMetric = true;
                return seqName;
            }
        };
    }
}

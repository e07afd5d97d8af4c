package com.calvodex.apminsight.agent.instrumentation.interceptor.ejb3;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces the methods of EJB 3 beans, chosen by their class-level bean annotation, in both the
 * javax and the jakarta namespaces.
 */
public class Ejb3AnnotationInterceptorDefinition extends AnnotationInterceptorDefinition {

    public Ejb3AnnotationInterceptorDefinition() {
        super(Ejb3AnnotationInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(new AnnotationMatcher("Ljavax/ejb/Stateless;")
                , new AnnotationMatcher("Ljavax/ejb/Stateful;")
                , new AnnotationMatcher("Ljavax/ejb/Singleton;")
                , new AnnotationMatcher("Ljavax/ejb/MessageDriven;")
                , new AnnotationMatcher("Ljakarta/ejb/Stateless;")
                , new AnnotationMatcher("Ljakarta/ejb/Stateful;")
                , new AnnotationMatcher("Ljakarta/ejb/Singleton;")
                , new AnnotationMatcher("Ljakarta/ejb/MessageDriven;")
        ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
        // The annotations sit on the class, so every method is intercepted. Synthetic lambda
        // bodies and accessors get no tracker.
        if (methodName.startsWith("lambda$") || methodName.startsWith("access$")) {
            return null;
        }
        // Root-capable, for asynchronous, scheduled and message-driven methods that run with
        // nothing open.
        return new MethodTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}

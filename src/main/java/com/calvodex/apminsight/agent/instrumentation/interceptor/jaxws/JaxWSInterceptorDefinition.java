package com.calvodex.apminsight.agent.instrumentation.interceptor.jaxws;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces JAX-WS endpoint methods, chosen by the WebService or WebMethod annotation in the javax
 * and the jakarta namespaces, as children of the request that runs them.
 */
public class JaxWSInterceptorDefinition extends AnnotationInterceptorDefinition {

    public JaxWSInterceptorDefinition() {
        super(JaxWSInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(new AnnotationMatcher("Ljavax/jws/WebService;")
                , new AnnotationMatcher("Ljavax/jws/WebMethod;")
                , new AnnotationMatcher("Ljakarta/jws/WebService;")
                , new AnnotationMatcher("Ljakarta/jws/WebMethod;")
        ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
        // Synthetic lambda bodies get no tracker, and neither does a call with no request open.
        if (methodName.startsWith("lambda$") || SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
            return null;
        }
        return new DefaultTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}

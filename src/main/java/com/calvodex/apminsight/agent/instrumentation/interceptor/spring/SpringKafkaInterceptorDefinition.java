/*
 * Traces Spring Kafka listener methods: a method carrying KafkaListener or KafkaHandler, both
 * given as JVM type descriptors, is intercepted, and each invocation gets a plain MethodTracker
 * built from the class and method names, the receiver and the arguments.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

public class SpringKafkaInterceptorDefinition extends AnnotationInterceptorDefinition {

    public SpringKafkaInterceptorDefinition() {

        super(SpringKafkaInterceptorDefinition.class.getName(),
                new AnyAnnotationMatcher(
                        new AnnotationMatcher("Lorg/springframework/kafka/annotation/KafkaListener;"),
                        new AnnotationMatcher("Lorg/springframework/kafka/annotation/KafkaHandler;")
                )
        );
    }

    /**
     * The matching annotation arrives as annotation, but both kinds produce the same
     * MethodTracker, so listener and handler methods are reported alike.
     */
    @Override
    public Tracker getTracker(String className, String methodName,
                              Object thisObj, Object[] arguments, String annotation) {

        BasicPointcutProperties pointcutProperties = new BasicPointcutProperties(className, methodName);
        return new MethodTracker(pointcutProperties, thisObj, arguments);
    }
}

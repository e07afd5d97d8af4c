package com.calvodex.apminsight.agent.instrumentation.interceptor.api;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.api.ApmTracker;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.CustomPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Traces methods annotated with the agent API's ApmTracker, on the method or on its class, inside
 * a transaction. The annotation's component and name decide how the call is reported.
 */
public class ApmTrackerInterceptorDefinition extends AnnotationInterceptorDefinition {

    public ApmTrackerInterceptorDefinition() {
        super(ApmTrackerInterceptorDefinition.class.getName(),
                new AnnotationMatcher("L" + ApmTracker.class.getName().replace('.', '/') + ";"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
        // This annotation only adds to a transaction; ApmRootTracker starts one.
        if (methodName.startsWith("lambda$") || SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
            return null;
        }
        Annotation annotation = findAnnotation(className, methodName, thisObj, args, ApmTracker.class.getSimpleName());
        return new DefaultTracker(createPointcut(className, methodName, annotation), thisObj, args);
    }

    /**
     * Finds the annotation with the given simple name on the intercepted method, or else on its
     * class. It is matched by simple name because the application may load its own copy of the
     * API classes. Returns null when it cannot be read.
     */
    static Annotation findAnnotation(String className, String methodName, Object thisObj, Object[] args, String annotationName) {
        try {
            Class<?> clz = thisObj != null ? thisObj.getClass() : Class.forName(className.replace('/', '.'), false, Thread.currentThread().getContextClassLoader());
            // The runtime class may be a subclass of the class that declares the method.
            while (clz != null && !clz.getName().replace('.', '/').equals(className)) {
                clz = clz.getSuperclass();
            }
            if (clz == null) {
                return null;
            }
            int argCount = args != null ? args.length : 0;
            for (Method method : clz.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterTypes().length == argCount) {
                    Annotation annotation = getAnnotation(method.getAnnotations(), annotationName);
                    if (annotation != null) {
                        return annotation;
                    }
                }
            }
            return getAnnotation(clz.getAnnotations(), annotationName);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApmTrackerInterceptor] Unable to read the annotation of " + className + "." + methodName + ". Exception: " + th.getMessage());
        }
        return null;
    }

    private static Annotation getAnnotation(Annotation[] annotations, String annotationName) {
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().getSimpleName().equals(annotationName)) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Returns the value of the annotation member, or null when there is no annotation or the
     * member cannot be read.
     */
    static String getValue(Annotation annotation, String member) {
        if (annotation == null) {
            return null;
        }
        try {
            return (String) annotation.annotationType().getMethod(member).invoke(annotation);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * With an empty name the call is reported as class.method, otherwise under the given name, in
     * both cases with the annotation's component ("APP CODE" by default).
     */
    static PointcutProperties createPointcut(String className, String methodName, Annotation annotation) {
        String componentName = getValue(annotation, "component");
        final Component component = componentName != null && componentName.length() > 0 ? Component.get(componentName) : Component.APP_CODE;
        String name = getValue(annotation, "name");
        if (name == null || name.length() == 0) {
            return new BasicPointcutProperties(className, methodName) {
                @Override
                public Component getComponent() {
                    return component;
                }
            };
        }
        return new CustomPointcutProperties(name, component);
    }
}

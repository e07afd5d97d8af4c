package com.calvodex.apminsight.agent.instrumentation.interceptor.play2;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.HttpPlayRequestTracker;

import java.lang.ref.WeakReference;

/**
 * Traces Play 2 Java controller actions (methods of play.mvc.Controller subclasses returning a
 * Result, or a CompletionStage from 2.5). The outermost action of a thread becomes the web root.
 */
public class ControllerInterceptorDefinition extends TracingInterceptorDefinition {

    public ControllerInterceptorDefinition() {
        super(ControllerInterceptorDefinition.class.getName(),
                new ClassTypeMatcher("play/mvc/Controller"),
                null,
                new MethodMatcher("/.*/", new String[]{"/.*\\)Lplay/mvc/Result;/", "/.*\\)Ljava/util/concurrent/CompletionStage;/"}));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // Lambda bodies in a controller return a Result too, but are not actions.
        if (methodName.startsWith("lambda$")) {
            return null;
        }
        BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
        if (SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() != 0) {
            return new DefaultTracker(pointcut, thisObj, args);
        }
        // An action taking the request (2.6 and later) names the transaction from it. Otherwise
        // the tracker reads the request through the static request() of the controller, or of
        // play.mvc.Controller from the loader for static actions.
        if (args != null) {
            for (Object arg : args) {
                if (arg != null && isPlayRequest(arg.getClass())) {
                    return new HttpPlayRequestTracker(pointcut, arg);
                }
            }
        }
        ClassLoader loader = thisObj != null ? thisObj.getClass().getClassLoader() : Thread.currentThread().getContextClassLoader();
        return new HttpPlayRequestTracker(pointcut, new WeakReference<ClassLoader>(loader), thisObj);
    }

    /**
     * True for Http.Request, Http.RequestHeader and their implementations.
     */
    private boolean isPlayRequest(Class<?> clz) {
        for (; clz != null; clz = clz.getSuperclass()) {
            if (clz.getName().startsWith("play.mvc.Http$Request")) {
                return true;
            }
            for (Class<?> interfaceClz : clz.getInterfaces()) {
                if (isPlayRequest(interfaceClz)) {
                    return true;
                }
            }
        }
        return false;
    }
}

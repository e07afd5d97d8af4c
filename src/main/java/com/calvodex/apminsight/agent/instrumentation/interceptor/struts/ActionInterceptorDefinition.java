/*
 * Adds a child tracker for execute on Struts 1 Action subclasses when a tracker is already open on
 * the thread.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.struts;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces Struts 1 Action.execute, in its HTTP and its generic servlet form, as a child of the
 * request that runs it.
 */
public class ActionInterceptorDefinition extends TracingInterceptorDefinition {

    public ActionInterceptorDefinition() {
        // execute is picked by its two full descriptors. They differ only in taking
        // HttpServletRequest and HttpServletResponse or the plain ServletRequest and
        // ServletResponse, so other execute overloads are not matched.
        super(ActionInterceptorDefinition.class.getName(),
                new ClassTypeMatcher("org/apache/struts/action/Action"),
                null,
                new MethodMatcher("execute", new String[]{
                        "(Lorg/apache/struts/action/ActionMapping;Lorg/apache/struts/action/ActionForm;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)Lorg/apache/struts/action/ActionForward;",
                        "(Lorg/apache/struts/action/ActionMapping;Lorg/apache/struts/action/ActionForm;Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)Lorg/apache/struts/action/ActionForward;"
                }));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // An action runs inside a request, so it is tracked only below an open tracker.
        if (SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
            // Null leaves execute untraced but running normally.
            return null;
        }
        // The tracker carries the action instance and the four arguments (mapping, form, request
        // and response), and it is named from the intercepted class and method.
        return new DefaultTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}

/*
 * Selects the classes that implement any of SessionBean, EntityBean or MessageDrivenBean and gives
 * each probed call a MethodTracker named by class and method. matchesMethod applies the include
 * matcher, which takes every method, and then rejects what the exclude matcher also matches. The
 * MethodInterceptorDefinition constructor registers the definition with InterceptorDefinitionIndex
 * during construction.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.ejb;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.MethodInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces the business methods of EJB 2.x session, entity and message-driven beans. Every method of
 * a bean class is matched except the container life-cycle callbacks.
 */
public class EjbInterceptorDefinition extends TracingInterceptorDefinition {

    /**
     * The pointcut name is this class's name, so a second instance replaces the first in the
     * index's map, which is keyed by name.
     */
    public EjbInterceptorDefinition() {
        // The excluded callbacks match any descriptor, so an overload with a callback's name, such
        // as an ejbLoad that takes arguments, is excluded as well. Constructors and static
        // initializers are excluded too.
        super(EjbInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("javax/ejb/SessionBean"),
                        new InterfaceTypeMatcher("javax/ejb/EntityBean"),
                        new InterfaceTypeMatcher("javax/ejb/MessageDrivenBean")),
                new ManyMethodMatcher(
                        new MethodMatcher("ejbCreate", "/.*/"),
                        new MethodMatcher("ejbPostCreate", "/.*/"),
                        new MethodMatcher("ejbRemove", "/.*/"),
                        new MethodMatcher("ejbActivate", "/.*/"),
                        new MethodMatcher("ejbPassivate", "/.*/"),
                        new MethodMatcher("ejbLoad", "/.*/"),
                        new MethodMatcher("ejbStore", "/.*/"),
                        new MethodMatcher("setSessionContext", "/.*/"),
                        new MethodMatcher("setEntityContext", "/.*/"),
                        new MethodMatcher("unsetEntityContext", "/.*/"),
                        new MethodMatcher("setMessageDrivenContext", "/.*/"),
                        new MethodMatcher("<init>", "/.*/"),
                        new MethodMatcher("<clinit>", "/.*/")
                ),
                MethodInterceptorDefinition.ALL_METHOD_MATCHER);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // A method tracker starts a background transaction when the bean runs on a thread with
        // nothing open, such as onMessage of a message-driven bean.
        return new MethodTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}

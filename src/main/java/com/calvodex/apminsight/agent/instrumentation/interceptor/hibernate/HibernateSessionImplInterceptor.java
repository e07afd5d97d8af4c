package com.calvodex.apminsight.agent.instrumentation.interceptor.hibernate;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces the persistence operations of a Hibernate session (org/hibernate/internal for 4.x and
 * later, org/hibernate/impl for 3.x). The tracker is not a leaf, so the JDBC calls an operation
 * makes appear below it.
 */
public class HibernateSessionImplInterceptor extends TracingInterceptorDefinition {

    public HibernateSessionImplInterceptor() {
        super(HibernateSessionImplInterceptor.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("org/hibernate/internal/SessionImpl"),
                        new ClassMatcher("org/hibernate/impl/SessionImpl")),
                null,
                new MethodMatcher("/save|saveOrUpdate|persist|merge|update|delete|remove|get|load|find|refresh|flush|list|scroll|iterate|executeUpdate/", "/.*/"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // Only inside a transaction; a session operation never starts one.
        if (!seqSpace.isActiveTransaction()) {
            return null;
        }
        // Session operations call one another (overloads delegate), so a call made while a
        // session tracker is open adds no second one.
        Tracker currOpenTracker = seqSpace.getCurrentOpenTracker();
        if (currOpenTracker != null && currOpenTracker.getPointcutProperties() != null
                && className.equals(currOpenTracker.getPointcutProperties().getInterceptedClassName())) {
            return null;
        }
        return new DefaultTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}

/*
 * Wraps runJob(long) and executeJob(Row, long) on three job types in a plain MethodTracker, so
 * each such call becomes a traced method. The constructor names the three types and the two exact
 * method descriptors. getTracker then builds a fresh tracker for every matched call, keyed by
 * class and method name, with the receiver and arguments passed through unchanged.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.internal;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.MethodTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

public class ZohoRunnableJobInterceptorDefinition extends TracingInterceptorDefinition {

    public ZohoRunnableJobInterceptorDefinition() {
        super(ZohoRunnableJobInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassTypeMatcher("com/adventnet/webmon/task/Site24x7RunnableJob"),
                        new ClassTypeMatcher("com/adventnet/webmon/task/S247RunnableJob"),
                        new ClassTypeMatcher("com/manageengine/site24x7/apminsight/task/AbstractAPMTask")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("runJob", "(J)V"),
                        new MethodMatcher("executeJob", "(Lcom/adventnet/persistence/Row;J)V")
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // No filtering is done here: both methods, on any of the matched types, get a new tracker
        // on each call.
        BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
        return new MethodTracker(pointcut, thisObj, args);

    }
}

/*
 * Traces Quartz job runs at two points: JobRunShell.run() and execute(JobExecutionContext) on any
 * class implementing the Job interface. getTracker does not tell the two apart. Every matched call
 * yields a QuartzJobTracker built from the class and method names, the instance and the arguments.
 * Any handling that differs between run and execute must therefore rely on the method name carried
 * in the pointcut properties.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.quartz;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.quartz.QuartzJobTracker;

public class QuartzJobInterceptorDefinition extends TracingInterceptorDefinition {
    public QuartzJobInterceptorDefinition() {
        super(QuartzJobInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(new ClassMatcher("org/quartz/core/JobRunShell"), new InterfaceTypeMatcher("org/quartz/Job")), null,
                new ManyMethodMatcher(
                        new MethodMatcher("run", "()V"),
                        new MethodMatcher("execute", "(Lorg/quartz/JobExecutionContext;)V")
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] methodParams) {
        return new QuartzJobTracker(new BasicPointcutProperties(className, methodName), thisObj, methodParams);
    }
}

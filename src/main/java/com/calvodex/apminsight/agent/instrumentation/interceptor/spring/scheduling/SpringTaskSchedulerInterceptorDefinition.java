/*
 * Hooks the scheduling calls of Spring's TaskScheduler to learn which task method was handed in,
 * not to time the call itself. The hooked calls are the fixed-rate, fixed-delay and one-shot
 * schedule overloads. getTracker reads the scheduled Runnable's text form and splits it at its
 * last dot into a slash-separated class name and a method name. It passes that pair to the
 * InterceptorDefinitionFactory so the task's own method is instrumented as custom code. It returns
 * null on every path, so the scheduling call gets no tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring.scheduling;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.util.Collections;

public class SpringTaskSchedulerInterceptorDefinition extends TracingInterceptorDefinition {

    /**
     * JVM descriptors of the fixed-rate and fixed-delay overloads: a Runnable plus a long or
     * Duration period, optionally with an Instant or Date start, each returning ScheduledFuture.
     */
    public static final String[] SCHED_FIXED_METHOD_DESC = {"(Ljava/lang/Runnable;J)Ljava/util/concurrent/ScheduledFuture;", "(Ljava/lang/Runnable;Ljava/time/Duration;)Ljava/util/concurrent/ScheduledFuture;", "(Ljava/lang/Runnable;Ljava/time/Instant;Ljava/time/Duration;)Ljava/util/concurrent/ScheduledFuture;", "(Ljava/lang/Runnable;Ljava/util/Date;J)Ljava/util/concurrent/ScheduledFuture;"};

    /**
     * Descriptors of the one-shot schedule overloads, which take a Runnable and an Instant, Date
     * or Trigger.
     */
    public static final String[] SCHED_METHOD_DESC = {"(Ljava/lang/Runnable;Ljava/time/Instant;)Ljava/util/concurrent/ScheduledFuture;", "(Ljava/lang/Runnable;Ljava/util/Date;)Ljava/util/concurrent/ScheduledFuture;", "(Ljava/lang/Runnable;Lorg/springframework/scheduling/Trigger;)Ljava/util/concurrent/ScheduledFuture;"};

    public SpringTaskSchedulerInterceptorDefinition() {
        super(SpringTaskSchedulerInterceptorDefinition.class.getName(),
                new InterfaceTypeMatcher("org/springframework/scheduling/TaskScheduler"), null,
                new ManyMethodMatcher(new MethodMatcher("scheduleAtFixedRate", SCHED_FIXED_METHOD_DESC),
                        new MethodMatcher("scheduleWithFixedDelay", SCHED_FIXED_METHOD_DESC),
                        new MethodMatcher("schedule", SCHED_METHOD_DESC)));
    }

    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
        try{
            // Example: a text of a.b.Task.run gives last_seperator 8, className a/b/Task and
            // methodName run. A null first argument throws here and is only logged below.
            String taskMethod = args[0].toString();
            int last_seperator = taskMethod.lastIndexOf('.');
            // A text with no dot, only a leading dot, or an '@' (default or lambda text form) is skipped.
            if (last_seperator > 0 && taskMethod.indexOf('@') < 0) {
                className = taskMethod.substring(0, last_seperator).replaceAll("\\.", "/");
                methodName = taskMethod.substring(last_seperator + 1, taskMethod.length());
                JavaAgent.logger.info("[SpringTaskSchedulerInterceptor] Adding " + className + '.' + methodName + " to custom instrumentation.");
                InterceptorDefinitionFactory.getInstance().
                        sanitizeInterceptorDefinitions(Collections.singletonMap(className, methodName), true);
            }
        }catch(Throwable th){
            JavaAgent.logger.warn("[SpringTaskSchedulerInterceptor] Exception in getTracker: "+ th.getMessage());
        }
        return null;
    }

}

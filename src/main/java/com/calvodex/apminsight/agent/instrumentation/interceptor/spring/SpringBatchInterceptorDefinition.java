/*
 * Instruments Spring Batch: a class implementing one of the listed Batch interfaces (job launcher,
 * step, item processor, reader and writer, job execution listener, tasklet) has its methods
 * checked against a list of method names and descriptors. Each matched call gets a fresh
 * SpringBatchTracker. All matching is declared once in the constructor, and getTracker only builds
 * a new tracker per call without keeping state between calls.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.spring.SpringBatchTracker;

public class SpringBatchInterceptorDefinition extends TracingInterceptorDefinition {
    public SpringBatchInterceptorDefinition() {
        super(SpringBatchInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("org/springframework/batch/core/launch/JobLauncher"),
                        new InterfaceTypeMatcher("org/springframework/batch/core/Step"),
                        new InterfaceTypeMatcher("org/springframework/batch/item/ItemProcessor"),
                        new InterfaceTypeMatcher("org/springframework/batch/item/ItemReader"),
                        new InterfaceTypeMatcher("org/springframework/batch/item/ItemWriter"),
                        new InterfaceTypeMatcher("org/springframework/batch/core/JobExecutionListener"),
                        new InterfaceTypeMatcher("org/springframework/batch/core/step/tasklet/Tasklet")
                ), null, new ManyMethodMatcher(
                        new MethodMatcher("run",
                                "(Lorg/springframework/batch/core/Job;Lorg/springframework/batch/core/JobParameters;)Lorg/springframework/batch/core/JobExecution;"),
                        new MethodMatcher("execute", new String[]{"(Lorg/springframework/batch/core/StepExecution;)V",
                                "(Lorg/springframework/batch/core/StepContribution;Lorg/springframework/batch/core/scope/context/ChunkContext;)Lorg/springframework/batch/repeat/RepeatStatus;"}),
                        new MethodMatcher("read", "/.*/"),
                        new MethodMatcher("doPageRead", "/.*/"),
                        new MethodMatcher("doReadPage", "/.*/"),
                        new MethodMatcher("write", "(Ljava/util/List;)V"),
                        new MethodMatcher("doWrite", "(Ljava/util/List;)V"),
                        new MethodMatcher("writeKeyValue", "/.*/"),
                        new MethodMatcher("process", "(Ljava/lang/Object;)Ljava/lang/Object;"),
                        new MethodMatcher("beforeJob", "(Lorg/springframework/batch/core/JobExecution;)V"),
                        new MethodMatcher("afterJob", "(Lorg/springframework/batch/core/JobExecution;)V")
                )
        );
    }

    /**
     * Called for each intercepted invocation. It builds pointcut properties from the class and
     * method names and returns a new SpringBatchTracker that also receives the target object and
     * the raw argument array. Any difference between beforeJob, read, write and the other methods
     * is therefore left to that tracker.
     */
    @Override
    public Tracker getTracker(String className, String methodName,
                              Object thiz, Object[] arguments) {
        BasicPointcutProperties pointcutProperties = new BasicPointcutProperties(className, methodName);
        return new SpringBatchTracker(pointcutProperties, thiz, arguments);
    }
}

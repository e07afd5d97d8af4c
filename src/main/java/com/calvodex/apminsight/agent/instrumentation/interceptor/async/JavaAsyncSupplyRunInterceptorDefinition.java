package com.calvodex.apminsight.agent.instrumentation.interceptor.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.async.CompletableFutureTracker;

import java.lang.reflect.Field;

/**
 * Traces the pool-thread run of a task started with supplyAsync. The future it completes is the
 * one CompletableFutureTracker registered; its tracker gives the root of the run.
 */
public class JavaAsyncSupplyRunInterceptorDefinition extends TracingInterceptorDefinition {

    private static final String ASYNC_SUPPLY_CLASS = "java/util/concurrent/CompletableFuture$AsyncSupply";

    public JavaAsyncSupplyRunInterceptorDefinition() {
        super(JavaAsyncSupplyRunInterceptorDefinition.class.getName(),
                new ClassMatcher(ASYNC_SUPPLY_CLASS),
                null,
                new MethodMatcher("run", "()V"));

        // AsyncSupply may already be loaded before this definition is built, so its
        // retransformation is requested here.
        JavaAgent.getInstance().getClassRetransformEngine().retransformIfEscapedFromInstrumentation(ASYNC_SUPPLY_CLASS);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        try {
            // dep is the future supplyAsync returned. It is still set when run starts.
            Field depField = thisObj.getClass().getDeclaredField("dep");
            depField.setAccessible(true);
            Object dep = depField.get(thisObj);
            if (dep == null) {
                return null;
            }
            // Looked up without evicting: the completion of the future evicts it later.
            CallerAsyncRootTracker tracker = AsyncTracerService.getInstance().getTracker(dep.hashCode());
            if (tracker instanceof CompletableFutureTracker) {
                return ((CompletableFutureTracker) tracker).getAsyncRunTracker(new BasicPointcutProperties(className, methodName));
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[JavaAsyncSupplyRunInterceptor] Unable to get the tracker of the async run. Exception: " + th.getMessage());
        }
        return null;
    }
}

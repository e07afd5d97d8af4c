package com.calvodex.apminsight.agent.instrumentation.interceptor.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.async.CompletableFutureTracker;

import java.lang.reflect.Field;

/**
 * Traces the pool-thread run of a task started with supplyAsync. The future it completes is the
 * one CompletableFutureTracker registered; its tracker gives the root of the run. The task's
 * constructor, which supplyAsync calls before handing the task to the executor, registers the
 * future, so that the run finds it whichever thread gets there first.
 */
public class JavaAsyncSupplyRunInterceptorDefinition extends TracingInterceptorDefinition {

    private static final String ASYNC_SUPPLY_CLASS = "java/util/concurrent/CompletableFuture$AsyncSupply";

    public JavaAsyncSupplyRunInterceptorDefinition() {
        super(JavaAsyncSupplyRunInterceptorDefinition.class.getName(),
                new ClassMatcher(ASYNC_SUPPLY_CLASS),
                null,
                new ManyMethodMatcher(new MethodMatcher("run", "()V"),
                        new MethodMatcher("<init>", "(Ljava/util/concurrent/CompletableFuture;Ljava/util/function/Supplier;)V")));

        // AsyncSupply may already be loaded before this definition is built, so its
        // retransformation is requested here.
        JavaAgent.getInstance().getClassRetransformEngine().retransformIfEscapedFromInstrumentation(ASYNC_SUPPLY_CLASS);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            if (methodName.equals("<init>")) {
                // On the calling thread, inside supplyAsync, whose tracker is the open one.
                Tracker open = seqSpace.getCurrentOpenTracker();
                if (open instanceof CompletableFutureTracker) {
                    ((CompletableFutureTracker) open).setCallbackObj(args[0]);
                }
                return null;
            }
            // A run on a thread already in a transaction (the executor ran it in place) is part
            // of that transaction.
            if (seqSpace.isActiveTransaction()) {
                return null;
            }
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

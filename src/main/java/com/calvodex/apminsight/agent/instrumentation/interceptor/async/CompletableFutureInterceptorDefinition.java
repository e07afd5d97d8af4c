/*
 * Tracks asynchronous work run through CompletableFuture. supplyAsync with an explicit executor
 * starts a CompletableFutureTracker. Completing a future by value, by throwable or by cancel looks
 * up a CallerAsyncRootTracker by the future's hash code in AsyncTracerService and marks it
 * completed, failed or cancelled. The completion paths never return a tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.async.CompletableFutureTracker;

public class CompletableFutureInterceptorDefinition extends TracingInterceptorDefinition {

  /**
   * These constants are used both in the method matchers and in the comparisons in getTracker, so
   * each pair must stay identical.
   */
  private static final String SUPPLYASYNC = "supplyAsync";
  private static final String COMPLETEVALUE = "completeValue";
  private static final String COMPLETETHROWABLE = "completeThrowable";
  private static final String CANCEL = "cancel";

  public CompletableFutureInterceptorDefinition() {
    super(
        CompletableFutureInterceptorDefinition.class.getName(),
        new ClassMatcher("java/util/concurrent/CompletableFuture"),
        null,
        new ManyMethodMatcher(
            new MethodMatcher(
                SUPPLYASYNC,
                "(Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"),
            new MethodMatcher(COMPLETEVALUE, "(Ljava/lang/Object;)Z"),
            new MethodMatcher(COMPLETETHROWABLE, "(Ljava/lang/Throwable;)Z"),
            new MethodMatcher(CANCEL, "(Z)Z")));

    // The constructor also asks the class retransform engine to retransform CompletableFuture
    // through its retransformIfEscapedFromInstrumentation call.
    JavaAgent.getInstance()
        .getClassRetransformEngine()
        .retransformIfEscapedFromInstrumentation("java/util/concurrent/CompletableFuture");
  }

  @Override
  public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
    if (methodName.equals(SUPPLYASYNC)) {
      // Only the (Supplier, Executor) overload is matched, so any other argument count gets no
      // tracker.
      if (!(args != null && args.length == 2)) {// as per given supported api, args length will be 2.
        return null;
      }

      try {
        // Construction failures are logged and control falls through to the final return null.
        return new CompletableFutureTracker(new BasicPointcutProperties(className, methodName));
      } catch (Throwable th) {
        JavaAgent.logger.warn("Error occurred in initializing CFTracker.", th);
      }
    } else {
      // thisObj is the future being completed; a null result means no tracker is held under its
      // hash code, and nothing is marked.
      CallerAsyncRootTracker tracker =
          AsyncTracerService.getInstance().evictTracker(thisObj.hashCode());
      if (tracker != null) {
        switch (methodName) {
          case COMPLETEVALUE:
            // The completion value is passed through as given, including null, which is a legal
            // result for completeValue.
            tracker.markCompleted(args[0]);
            break;

          case COMPLETETHROWABLE:
            Throwable th;
            // A missing argument array marks the tracker failed with a null cause rather than
            // throwing.
            if(args != null && args.length > 0) {
              th = (Throwable) args[0];
            } else {
              th = null;
            }
            tracker.markFailed(th);
            break;

          case CANCEL:
            tracker.markCancelled();
            break;
        }
      }
    }

    // Only the supplyAsync path ever yields a tracker; the completion paths act only through the
    // looked-up tracker.
    return null;
  }
}

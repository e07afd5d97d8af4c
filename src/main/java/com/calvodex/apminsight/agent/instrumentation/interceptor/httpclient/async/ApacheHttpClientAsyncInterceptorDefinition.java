/*
 * Traces requests made through the Apache HttpAsyncClient 4 interface and closes each trace
 * through BasicFuture or FutureCallback completion methods. The execute overloads open an
 * ApacheHttpClientAsyncTracker unless the thread already has one open. Before the tracker is
 * built, the arguments are reordered so that the request always comes first. The completed,
 * failed, cancelled and cancel methods take the stored tracker out of AsyncTracerService, keyed by
 * the intercepted object's hash code, and record the outcome. Because the key is the hash code of
 * whichever future or callback fired, a tracker is found only if it was stored under that same
 * object.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.async.apache.ApacheHttpClientAsyncTracker;

public class ApacheHttpClientAsyncInterceptorDefinition extends TracingInterceptorDefinition {
    private static final String EXECUTION_METHOD = "execute";
    private static final String OPERATION_COMPLETED = "completed";
    private static final String OPERATION_FAILED = "failed";

    public ApacheHttpClientAsyncInterceptorDefinition() {
        // The completed and failed matchers accept both void and boolean returns, so both
        // callback-style and future-style implementations are intercepted.
        super(ApacheHttpClientAsyncInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher(" org/apache/http/nio/client/HttpAsyncClient"),
                        new ClassMatcher(" org/apache/http/concurrent/BasicFuture"),
                        new InterfaceTypeMatcher(" org/apache/http/concurrent/FutureCallback")
                ), null,
                new ManyMethodMatcher(
                        new MethodMatcher(EXECUTION_METHOD, new String[]{
                                "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                                "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                                "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                                "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;"
                        }),
                        new MethodMatcher(OPERATION_COMPLETED, new String[]{"(Ljava/lang/Object;)V", "(Ljava/lang/Object;)Z"}),
                        new MethodMatcher(OPERATION_FAILED, new String[]{"(Ljava/lang/Exception;)V", "(Ljava/lang/Exception;)Z"}),
                        new MethodMatcher("cancelled", "()V"),
                        new MethodMatcher("cancel", "(Z)Z")
                ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // Any matched method that is not execute is treated as a completion.
        if (methodName.equals(EXECUTION_METHOD)) {
            Tracker currOpenTracker = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();
            // When one execute overload delegates to another on the same thread, this check stops
            // the nested call from opening a second tracker. Calls with no arguments are skipped
            // as well.
            if ((currOpenTracker != null && currOpenTracker instanceof ApacheHttpClientAsyncTracker) || args == null || args.length == 0) {
                return null;
            }
            // For example, execute(HttpHost, HttpRequest, callback) becomes [HttpRequest,
            // HttpHost, callback], matching the HttpUriRequest forms where the request is already
            // first. The check compares only the simple class name.
            if (args[0] != null && args[0].getClass().getSimpleName().equals("HttpHost")) {
                Object obj = args[0];
                args[0] = args[1];
                args[1] = obj;
            }
            return new ApacheHttpClientAsyncTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args);
        } else {
            handleCompletion(methodName, thisObj, args);
        }
        return null;
    }

    private void handleCompletion(String methodName, Object thisObj, Object[] args) {
        try {
            // The common CallerAsyncRootTracker type is enough here because only the mark methods
            // are called.
            CallerAsyncRootTracker tracker = AsyncTracerService.getInstance().evictTracker(thisObj.hashCode());
            if (tracker == null) {
                return;
            }

            // Both cancel and cancelled fall to the default branch and mark the tracker cancelled.
            switch (methodName) {
                case OPERATION_COMPLETED:
                    tracker.markCompleted(args[0]);
                    break;
                case OPERATION_FAILED:
                    // A null or empty args array records the failure with a null cause.
                    Throwable th = args != null && args.length > 0 ? (Throwable) args[0] : null;
                    tracker.markFailed(th);
                    break;
                default:
                    tracker.markCancelled();
                    break;
            }
        } catch (Throwable th) {
            // Errors are logged with their stack trace and swallowed, so the intercepted method
            // proceeds.
            JavaAgent.logger.warn("ApacheAsyncHttp, error in handling completion of async.", th);
        }
    }

}

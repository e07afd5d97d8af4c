/*
 * Traces AsyncHttpClient requests: executeRequest opens an AsyncHttpClientTracker, and done, abort
 * or cancel on a ListenableFuture closes it. A closing call takes the tracker out of
 * AsyncTracerService under the future's hash code. It then reads the future's inner
 * CompletableFuture by reflection and records the outcome when that CompletableFuture completes.
 * If the inner future cannot be reached, the tracker is marked completed at once with no response,
 * so it is still closed. A closing call for a future that has no stored tracker is only logged at
 * debug level.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AsyncHttpClientTracker;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;

public class AsyncHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public AsyncHttpClientInterceptorDefinition() {
        super(AsyncHttpClientInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("org/asynchttpclient/AsyncHttpClient"),
                        new InterfaceTypeMatcher("org/asynchttpclient/ListenableFuture")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("executeRequest", "/.*/"),//executeRequest
                        new MethodMatcher("done", "()V"), //ListenableFuture.done()
                        new MethodMatcher("abort", "(Ljava/lang/Throwable;)V"),// ListenableFuture.abort()
                        new MethodMatcher("cancel", "(Z)Z")));// ListenableFuture.cancel()
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // The open tracker is read for every call, but only the executeRequest branch uses it.
        Tracker currOpenTracker = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();
        if (methodName.equals("executeRequest")) {//executeRequest
            // A nested executeRequest on a thread that already has an AsyncHttpClientTracker open,
            // or a call with no arguments, is not traced twice.
            if ((currOpenTracker != null && currOpenTracker instanceof AsyncHttpClientTracker) || args == null || args.length == 0) {
                return null;
            }
            return new AsyncHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args);
        } else {
            //done,abort,cancel
            AsyncHttpClientTracker asyncHttpTracker = (AsyncHttpClientTracker) AsyncTracerService.getInstance().evictTracker(thisObj.hashCode());
            if (asyncHttpTracker == null) {
                JavaAgent.logger.debug("[AsyncHttpClientTracker] Not found for callback. Method: {}, Object: {}", methodName, thisObj);
                return null;
            }

            try {
                // getDeclaredField finds the field only on the future's own class, not on its
                // superclasses.
                Field futureField = thisObj.getClass().getDeclaredField("future");
                futureField.setAccessible(true);

                CompletableFuture<?> cf = (CompletableFuture<?>) futureField.get(thisObj);
                // If the CompletableFuture is already complete, this runs at once on the calling
                // thread; otherwise it runs later, on the thread that completes it. A cancelled
                // future reaches the callback with a CancellationException and is marked failed.
                cf.whenComplete((response, throwable) -> {
                    if (throwable != null) {
                        asyncHttpTracker.markFailed(throwable);
                    } else {
                        asyncHttpTracker.markCompleted(response);
                    }
                });
            } catch (Throwable t) {
                JavaAgent.logger.debug("[AsyncHttpClientTracker] Unable to attach callback to future. {}", t.getMessage());
                // This fallback closes the tracker with a null response, whatever the real outcome
                // was.
                asyncHttpTracker.markCompleted(null);
            }
        }
        // Callback methods never open a tracker.
        return null;
    }
}

/*
 * Traces calls made through the Apache HttpClient 5 async client and closes each trace when the
 * request's future settles. When doExecute runs, the request is read by reflection from the
 * producer passed as the second argument, and a tracker is built with it and with the callback,
 * which is the last argument. The calls completed, failed, cancelled and cancel on BasicFuture
 * take a tracker out of AsyncTracerService, keyed by the hash code of the future, and mark it with
 * the outcome. A future that has no tracker stored under its hash code is ignored, so completions
 * of untraced requests do nothing.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.async.apache.ApacheHttpClient5xAsyncTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;

public class ApacheHttpClient5xAsyncInterceptorDefinition extends TracingInterceptorDefinition {
    /**
     * These names are used both in the method matchers and in the dispatch inside getTracker, so a
     * rename must change both places.
     */
    private static final String EXECUTION_METHOD = "doExecute";
    private static final String OPERATION_COMPLETED = "completed";
    private static final String OPERATION_FAILED = "failed";
    private static final String OPERATION_CANCELLED = "cancelled";

    public ApacheHttpClient5xAsyncInterceptorDefinition() {
        // The class matchers pick the client base class and the future, and each method matcher
        // needs an exact JVM descriptor, so a library overload with different parameters is not
        // intercepted.
        super(ApacheHttpClient5xAsyncInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(new ClassTypeMatcher(" org/apache/hc/client5/http/impl/async/AbstractHttpAsyncClientBase"),new ClassTypeMatcher(" org/apache/hc/core5/concurrent/BasicFuture")), null,
                new ManyMethodMatcher(
                        new MethodMatcher(EXECUTION_METHOD,"(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;"),
                        new MethodMatcher(OPERATION_COMPLETED, "(Ljava/lang/Object;)Z"),
                        new MethodMatcher(OPERATION_FAILED,"(Ljava/lang/Exception;)Z"),
                        new MethodMatcher(OPERATION_CANCELLED,"()V"),
                        new MethodMatcher("cancel","(Z)Z")
                ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // doExecute opens a trace, and every other matched method only closes one.
        if(methodName.equals(EXECUTION_METHOD)){
            Object reqObject = getRequestObjectFromProducer(args[1]);// args[1] contains request producer obejct
            // If the request cannot be read from the producer, no tracker is created and the call
            // goes untraced.
            if(reqObject!=null) {
                return new ApacheHttpClient5xAsyncTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args[args.length-1],new Object[]{reqObject});// args[args.length-1] has callback object
            }
        }else {
            // Covers completed, failed, cancelled and cancel.
            handleCompletion(methodName, thisObj, args);
        }
        // Completion calls never open a tracker of their own.
        return null;
    }

    private void handleCompletion(String methodName, Object thisObj, Object[] args){
        try {
            // Returns null when nothing was stored for this future's hash code, for example when
            // doExecute skipped tracing.
            ApacheHttpClient5xAsyncTracker tracker = (ApacheHttpClient5xAsyncTracker) AsyncTracerService.getInstance().evictTracker(thisObj.hashCode());
            if(tracker==null){
                return;
            }

            // Both cancel and cancelled fall to the default branch and mark the tracker cancelled.
            switch (methodName) {
                case OPERATION_COMPLETED:
                    tracker.markCompleted(args[0]);
                    break;
                case OPERATION_FAILED:
                    // With null or empty args the failure is recorded with a null cause; otherwise
                    // args[0] is the Exception given in the failed(Exception) descriptor.
                    Throwable th = args != null && args.length > 0 ? (Throwable) args[0] : null;
                    tracker.markFailed(th);
                    break;
                default:
                    tracker.markCancelled();
                    break;
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncInterceptor] Error in handling completion of async tracker. " + th.getMessage());
        }
    }

    private Object getRequestObjectFromProducer(Object requestProducer) {
        try {
            // The request field is looked up on the producer's superclass first, and only if that
            // class lacks it is the producer's own class tried.
            Field f = requestProducer.getClass().getSuperclass().getDeclaredField("request");
            f.setAccessible(true);
            return f.get(requestProducer);
        }catch(NoSuchFieldException nsf){
            try {
                Field f = requestProducer.getClass().getDeclaredField("request");
                f.setAccessible(true);
                return f.get(requestProducer);
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN, "[ApacheHttpClient5xAsyncTracker] Unable to get request object from producer. " + th.getMessage());
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ApacheHttpClient5xAsyncTracker] Unable to get request object from producer. " + th.getMessage());
        }
        // A null result tells getTracker not to trace this call.
        return null;
    }
}

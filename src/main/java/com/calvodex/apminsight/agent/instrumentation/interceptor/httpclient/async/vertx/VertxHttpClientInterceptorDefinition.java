/*
 * Traces outgoing Vert.x HTTP client calls by hooking request creation and the response and
 * failure callbacks on the client, request and response classes. The two-argument doRequest writes
 * a distributed-tracing id header and a traceparent header into the request options. The longer
 * doRequest overload gets a VertxHttpClientTracker. Later, handleResponse, handleEnd and
 * handleException find the request and read the span id from its traceparent header. They use that
 * id's hash code to take the matching tracker from AsyncTracerService and mark it completed or
 * failed.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.vertx;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.async.vertx.VertxHttpClientTracker;
import com.calvodex.apminsight.agent.util.UUIDGenerator;

import java.lang.reflect.Method;

public class VertxHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public VertxHttpClientInterceptorDefinition(){

        super(VertxHttpClientInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                     new ClassMatcher("io/vertx/core/http/impl/HttpClientImpl"),
                     new ClassTypeMatcher("io/vertx/core/http/impl/HttpClientRequestBase"),
                     new ClassMatcher("io/vertx/core/http/impl/HttpClientResponseImpl")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("doRequest",
                                "(Lio/vertx/core/http/RequestOptions;Lio/vertx/core/impl/future/PromiseInternal;)V"),
                        new MethodMatcher("doRequest",
                                "(Lio/vertx/core/http/HttpMethod;Lio/vertx/core/net/SocketAddress;Ljava/lang/String;ILjava/lang/Boolean;Ljava/lang/String;Lio/vertx/core/MultiMap;Ljava/lang/String;JJLjava/lang/Boolean;Lio/vertx/core/net/ProxyOptions;Lio/vertx/core/http/impl/EndpointKey;Lio/vertx/core/impl/future/PromiseInternal;)V"),
                        new MethodMatcher("handleResponse", new String[]{"(Lio/vertx/core/Promise;Lio/vertx/core/http/HttpClientResponse;J)V","(Lio/vertx/core/http/HttpClientResponse;)V"}),
                        new MethodMatcher("handleException","(Ljava/lang/Throwable;)V"),
                        new MethodMatcher("handleEnd", "(Lio/vertx/core/MultiMap;)V")
                )

        );

    }

    /**
     * Returns a tracker only for the long doRequest overload; every other matched call either adds
     * headers or finishes an existing tracker and returns null.
     */
    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args){
        switch (methodName){
            case "doRequest":
                //two-argument doRequest only gets the tracing headers added; no tracker is created for it
                if(args.length == 2){
                    // args[0] is the RequestOptions named first in the two-argument descriptor.
                    addHeaders(args[0]);
                    return null;
                }
                return new VertxHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args);
            case "handleResponse":
            case "handleEnd":
                try {
                    Object respObj = null;

                    if(methodName.equals("handleEnd")) { //meaning response has ended
                        respObj = thisObj;
                    } else {
                        // The three-argument handleResponse carries the response second (Promise,
                        // response, long), the one-argument form carries it first, so length > 1
                        // picks args[1] and otherwise args[0].
                        respObj = args.length > 1 ? args[1] : args[0];
                    }

                    // request() is called reflectively because the response is only an Object
                    // here; any failure drops into the catch below and only logs a warning.
                    Method m = respObj.getClass().getMethod("request");
                    m.setAccessible(true);
                    Object request = m.invoke(respObj);

                    String spanIdFromHeader = getObjectToEvictWith(request);
                    if (spanIdFromHeader != null) {
                        VertxHttpClientTracker tracker = (VertxHttpClientTracker) AsyncTracerService.getInstance().evictTracker(spanIdFromHeader.hashCode()); //getting back the tracker registered for this span
                        // If nothing is registered under that hash, the call ends with a debug
                        // line and no tracker is touched.
                        if (tracker != null) {
                            tracker.markCompleted(respObj);
                        }else{
                            JavaAgent.logger.debug("[VertxHttpClientInterceptor][handleEnd] No tracker found for spanId: " + spanIdFromHeader);
                        }
                    }
                }catch (Throwable th){
                    JavaAgent.logger.warn("[VertxHttpClient] Unable to mark as completed. Exception: " + th.getLocalizedMessage());
                }
                break;

            case "handleException":
                try {
                    Object requestObj = null;

                    if(className.endsWith("HttpClientResponseImpl")){ //handleException is matched on both the response and the request classes; the response holds the request
                        Method m = thisObj.getClass().getMethod("request");
                        m.setAccessible(true);
                        requestObj = m.invoke(thisObj);
                    }else{ //instanceof HttpClientRequestBase
                        requestObj = thisObj;
                    }

                    String spanIdFromHeader = getObjectToEvictWith(requestObj);
                    if (spanIdFromHeader != null) {
                        VertxHttpClientTracker tracker = (VertxHttpClientTracker) AsyncTracerService.getInstance().evictTracker(spanIdFromHeader.hashCode()); //getting back the tracker registered for this span
                        if (tracker != null) {
                            // The matched handleException descriptor takes a single Throwable, so
                            // args[0] is the failure handed to the tracker.
                            tracker.markFailed((Throwable) args[0]);
                        }else{
                            JavaAgent.logger.debug("[VertxHttpClientInterceptor][handleException] No tracker found for spanId: " + spanIdFromHeader);
                        }
                    }
                }catch (Throwable th){
                    JavaAgent.logger.warn("[VertxHttpClient] Unable to mark as failed. Exception: " + th.getLocalizedMessage());
                }
        }
        return null;
    }

    private void addHeaders(Object reqOptions){
        try {
            Method m = reqOptions.getClass().getMethod("addHeader", String.class, String.class);
            m.setAccessible(true);

            // The tracing-id header goes in first, so if building the traceparent below fails the
            // request keeps only that header.
            m.invoke(reqOptions, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());

            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // Builds a W3C traceparent value: version 00, the root tracker's trace id, a freshly
            // generated span id and flags 01, e.g. 00-<traceId>-<spanId>-01; getObjectToEvictWith
            // reads field 2 of this value back.
            String id = "00-" + seqSpace.getRootTracker().getTraceID() + "-" + UUIDGenerator.generateSpanID() + "-01";

            m.invoke(reqOptions, "traceparent", id);
        }catch (Throwable th){
            JavaAgent.logger.warn("[VertxHttpClient] Unable to add headers to request. Exception: " + th.getMessage());
        }
    }

    private String getObjectToEvictWith(Object request){
        try {
            //the tracker is identified by the span id carried in the request's traceparent header
            Method m = request.getClass().getMethod("headers");
            m.setAccessible(true);
            Object allHeadersObj = m.invoke(request);

            m = allHeadersObj.getClass().getMethod("get", String.class);
            m.setAccessible(true);
            // Splitting on '-' gives [version, traceId, spanId, flags]; for 00-aaa-bbb-01 index 2
            // yields bbb. If the header cannot be read or has fewer than three fields, the
            // exception is caught and null is returned, so callers skip the tracker lookup.
            String spanIdFromHeader = ((String)m.invoke(allHeadersObj, "traceparent")).split("-")[2];

            return spanIdFromHeader;
        }catch (Throwable th){
            JavaAgent.logger.warn("[VertxHttpClient] Unable to get spanId from request object. Exception: " + th.getMessage());
            return null;
        }
    }

}

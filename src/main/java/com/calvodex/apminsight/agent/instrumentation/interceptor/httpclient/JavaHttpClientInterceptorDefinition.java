/*
 * Covers the JDK java.net.http client in two ways. When build() runs on an HttpRequest.Builder,
 * distributed tracing headers are added to the builder through reflection, so that they become
 * part of the request it produces. When send or sendAsync runs on HttpClient or HttpClientImpl, a
 * JavaHttpClientTracker is opened. This does not happen if the innermost open tracker in the
 * current SequenceSpace is already a JavaHttpClientTracker, which stops one send path that is
 * reached from inside another from being counted twice. build itself never returns a tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.JavaHttpClientTracker;

import java.lang.reflect.Method;

public class JavaHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public JavaHttpClientInterceptorDefinition() {
        super(
                JavaHttpClientInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("jdk/internal/net/http/HttpClientImpl"),
                        new InterfaceTypeMatcher("java/net/http/HttpRequest$Builder"),
                        new ClassMatcher("java/net/http/HttpClient")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("send","(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/net/http/HttpResponse;"),
                        new MethodMatcher("build","()Ljava/net/http/HttpRequest;"),
                        new MethodMatcher("sendAsync",
                                "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;")
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {

        if(methodName.equals("build")){
            // The headers are set on the builder only; nothing is traced for build, and execution
            // falls through to the null return below.
            setDTHeaderInRequest(thisObj);
        } else if(methodName.startsWith("send")) {
            // startsWith covers both send and sendAsync. This check against the currently open
            // tracker is the only protection against nested tracking.
            if (!(SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker() instanceof JavaHttpClientTracker)) {
                return new JavaHttpClientTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args);
            }
        }
       return null;
    }

    private void setDTHeaderInRequest(Object builderImplObj) {
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // If the config is null or distributed tracing is turned off, no header is added and
            // the builder is left untouched.
            if(seqSpace.getConfig()!=null && seqSpace.getConfig().isDistributedTracingEnabled()){
                // header(String, String) is looked up on the runtime class of the builder, so any
                // implementation of HttpRequest.Builder that exposes that public method works.
                Method m = builderImplObj.getClass().getMethod("header", String.class, String.class);
                m.invoke(builderImplObj, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                // Builds a W3C traceparent value: version 00, the root tracker's trace ID, its
                // span ID, and the sampled flag 01. For example, trace abc and span 123 give
                // 00-abc-123-01.
                String id = "00"+"-"+seqSpace.getRootTracker().getTraceID()+"-"+seqSpace.getRootTracker().getSpanID() + "-01";
                m.invoke(builderImplObj, "traceparent", id);
                JavaAgent.logger.trace("[JavaHttpClientInterceptor] DT Outgoing request id added to header ");

        }
        } catch (Throwable th){
            // Any Throwable, such as a reflection failure or a missing root tracker, is logged as
            // a warning and not rethrown, so it does not escape from getTracker.
            JavaAgent.logger.warn("[JavaHttpClientInterceptor] Unable to set DT header in request. Exception: "+th.getMessage());

        }
    }
}

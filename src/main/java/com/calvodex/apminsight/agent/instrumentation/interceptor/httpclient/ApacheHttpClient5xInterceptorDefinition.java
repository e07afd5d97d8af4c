package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.ApacheHttpClient5xReqTracker;

/**
 * Traces classic (blocking) requests of Apache HttpClient 5.x through doExecute, which every
 * execute overload of CloseableHttpClient reaches.
 */
public class ApacheHttpClient5xInterceptorDefinition extends TracingInterceptorDefinition {

    public ApacheHttpClient5xInterceptorDefinition() {
        super(ApacheHttpClient5xInterceptorDefinition.class.getName(),
                new ClassTypeMatcher(" org/apache/hc/client5/http/impl/classic/CloseableHttpClient"),
                null,
                new MethodMatcher("doExecute", "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // A nested doExecute (a client wrapping another) would add the tracing headers twice, so
        // only the outermost call is tracked.
        if (SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker() instanceof ApacheHttpClient5xReqTracker || args == null || args.length < 2) {
            return null;
        }
        // args[0] is the target host (may be null) and args[1] the request, as the tracker reads
        // them.
        return new ApacheHttpClient5xReqTracker(new HttpClientPointcutProperties(className, methodName), thisObj, args);
    }
}

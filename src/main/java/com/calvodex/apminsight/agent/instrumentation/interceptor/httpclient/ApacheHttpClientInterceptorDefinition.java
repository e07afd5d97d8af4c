package com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.httpclient.ApacheHttpClientReqTracker;

/**
 * Traces synchronous requests of Apache HttpClient 4.x (doExecute from 4.3, execute on
 * AbstractHttpClient before that) and of commons-httpclient 3.x (executeMethod). Every public
 * execute overload reaches one of these.
 */
public class ApacheHttpClientInterceptorDefinition extends TracingInterceptorDefinition {

    public ApacheHttpClientInterceptorDefinition() {
        super(ApacheHttpClientInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassTypeMatcher(" org/apache/http/impl/client/CloseableHttpClient"),
                        new ClassTypeMatcher(" org/apache/http/impl/client/AbstractHttpClient"),
                        new ClassMatcher(" org/apache/commons/httpclient/HttpClient")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("doExecute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;"),
                        new MethodMatcher("execute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;"),
                        new MethodMatcher("executeMethod", "(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I")
                ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // In 4.3 and later the old execute form delegates to doExecute. A call made while an
        // ApacheHttpClientReqTracker is open therefore adds no second tracker.
        if (SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker() instanceof ApacheHttpClientReqTracker || args == null || args.length < 3) {
            return null;
        }
        // Every matched form takes the host (HttpHost or HostConfiguration) first and the request
        // second. The tracker reads the request from args[0] and the host from args[1].
        Object[] trackerArgs = {args[1], args[0], args[2]};
        return new ApacheHttpClientReqTracker(new HttpClientPointcutProperties(className, methodName), thisObj, trackerArgs);
    }
}

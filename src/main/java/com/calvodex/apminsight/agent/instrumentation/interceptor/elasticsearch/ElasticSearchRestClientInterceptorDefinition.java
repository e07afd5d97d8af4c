package com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.elasticsearch.ElasticSearchRestClientTracker;

/**
 * Traces requests of the Elasticsearch low-level REST client (performRequest with a Request, 6.4
 * and later). The high-level client sends its requests through here too; its own tracker alone
 * counts them.
 */
public class ElasticSearchRestClientInterceptorDefinition extends DBInterceptorDefinition {

    public ElasticSearchRestClientInterceptorDefinition() {
        super(ElasticSearchRestClientInterceptorDefinition.class.getName(),
                new ClassMatcher("org/elasticsearch/client/RestClient"),
                null,
                new MethodMatcher("performRequest", "(Lorg/elasticsearch/client/Request;)Lorg/elasticsearch/client/Response;"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // No config or SQL capture off means no tracking and no stack sampling.
        if (seqSpace.getConfig() == null || !seqSpace.getConfig().captureSql) {
            return null;
        }
        if (!seqSpace.isActiveTransaction()) {
            // Outside a transaction the stack is sampled for background transaction discovery.
            feedToStackTraceStore();
            return null;
        }
        // Under an open Elasticsearch tracker (this client's own, or the high-level client's) the
        // request adds no tracker.
        Tracker currOpenTracker = seqSpace.getCurrentOpenTracker();
        if (currOpenTracker != null && currOpenTracker.getPointcutProperties() != null
                && currOpenTracker.getPointcutProperties().getComponent() == Component.ELASTIC_SEARCH) {
            return null;
        }
        return new ElasticSearchRestClientTracker(new DBPointcutProperties(className, methodName, Component.ELASTIC_SEARCH), thisObj, args);
    }
}

/*
 * Defines the interceptor for the high-level RestHighLevelClient: the constructor picks its
 * request methods by name, and getTracker decides for each call, from the current SequenceSpace,
 * whether to open a DefaultTracker with ELASTIC_SEARCH DBPointcutProperties. That tracker carries
 * the ELASTIC_SEARCH component, so the low-level RestClient definition sees it open and skips the
 * request made beneath it.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces the blocking request methods of the Elasticsearch high-level REST client, each as one
 * call, erroneous only when it throws: the low-level client request it makes gets no tracker.
 */
public class ElasticSearchRestHighLevelClientInterceptorDefinition extends DBInterceptorDefinition {

    public ElasticSearchRestHighLevelClientInterceptorDefinition() {
        super(ElasticSearchRestHighLevelClientInterceptorDefinition.class.getName(),
                new ClassMatcher("org/elasticsearch/client/RestHighLevelClient"),
                null,
                new MethodMatcher("/search|scroll|searchScroll|clearScroll|index|get|mget|exists|getSource|delete|update|bulk|count|msearch|deleteByQuery|updateByQuery|reindex|explain|termvectors|mtermvectors|searchTemplate|msearchTemplate/", "/.*/"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // The null check on the config comes first, so captureSql is never read through a missing
        // config.
        if (seqSpace.getConfig() == null || !seqSpace.getConfig().captureSql) {
            return null;
        }
        // Outside a transaction no tracker is started; the stack is only sampled.
        if (!seqSpace.isActiveTransaction()) {
            feedToStackTraceStore();
            return null;
        }
        // A request method calling another one adds no second tracker.
        Tracker currOpenTracker = seqSpace.getCurrentOpenTracker();
        // Only the open tracker's intercepted class is compared, so a request method running under
        // an open RestHighLevelClient tracker is skipped, while one under any other tracker still
        // gets its own.
        if (currOpenTracker != null && currOpenTracker.getPointcutProperties() != null
                && className.equals(currOpenTracker.getPointcutProperties().getInterceptedClassName())) {
            return null;
        }
        return new DefaultTracker(new DBPointcutProperties(className, methodName, Component.ELASTIC_SEARCH), thisObj, args);
    }
}

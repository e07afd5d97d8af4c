package com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.elasticsearch.ElasticSearchTransportClientTracker;

/**
 * Traces Elasticsearch transport client actions through AbstractClient.execute (Action up to 6.x,
 * ActionType in 7.x). Only calls whose listener is a future are tracked, since the tracker waits on
 * it for the response.
 */
public class ElasticSearchTransportClientInterceptorDefinition extends DBInterceptorDefinition {

    public ElasticSearchTransportClientInterceptorDefinition() {
        super(ElasticSearchTransportClientInterceptorDefinition.class.getName(),
                new ClassMatcher("org/elasticsearch/client/support/AbstractClient"),
                null,
                new MethodMatcher("execute", new String[]{
                        "(Lorg/elasticsearch/action/Action;Lorg/elasticsearch/action/ActionRequest;Lorg/elasticsearch/action/ActionListener;)V",
                        "(Lorg/elasticsearch/action/ActionType;Lorg/elasticsearch/action/ActionRequest;Lorg/elasticsearch/action/ActionListener;)V"
                }));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace.getConfig() == null || !seqSpace.getConfig().captureSql) {
            return null;
        }
        if (!seqSpace.isActiveTransaction()) {
            feedToStackTraceStore();
            return null;
        }
        // args[0] is the action, args[1] the request and args[2] the listener. With a plain
        // listener (an asynchronous call) there is no future to wait on.
        if (seqSpace.getCurrentOpenTracker() instanceof ElasticSearchTransportClientTracker || args == null || args.length < 3 || !isFuture(args[2])) {
            return null;
        }
        return new ElasticSearchTransportClientTracker(new DBPointcutProperties(className, methodName, Component.ELASTIC_SEARCH), thisObj, args);
    }

    private boolean isFuture(Object listener) {
        try {
            return listener != null && listener.getClass().getMethod("actionGet") != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}

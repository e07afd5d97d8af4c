/*
 * Matches when the web request's HTTP method equals the configured method ignoring case, so "get"
 * matches "GET". A null configured method throws when evaluated.
 */
package com.calvodex.apminsight.agent.business.txn.evaluators;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;

public class RequestMethodEvaluator implements IBusinessRuleEvaluator {

    private String requestMethod;

    public RequestMethodEvaluator(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    @Override
    public boolean evaluate(SequenceHeader sh) {
        return requestMethod.equalsIgnoreCase(((WebSeqRootTracker) sh.getRootTracker()).getMethod());
    }

}

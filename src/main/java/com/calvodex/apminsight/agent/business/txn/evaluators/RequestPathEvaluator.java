/*
 * Matches when the whole sequence name fits the configured regular expression. String.matches
 * needs a full match, so "/api/.*" matches "/api/users" but not "/api".
 */
package com.calvodex.apminsight.agent.business.txn.evaluators;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;

public class RequestPathEvaluator implements IBusinessRuleEvaluator {

    private String requestPath;

    public RequestPathEvaluator(String requestPath) {
        this.requestPath = requestPath;
    }

    @Override
    public boolean evaluate(SequenceHeader sh) {
        return sh.getRootTracker().getSequenceName().matches(requestPath);
    }

}

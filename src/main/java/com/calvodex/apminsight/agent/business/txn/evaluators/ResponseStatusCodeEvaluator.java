/*
 * Matches when the web sequence's HTTP response code equals the configured number exactly, so 404
 * matches only 404. A non-web root tracker fails the cast.
 */
package com.calvodex.apminsight.agent.business.txn.evaluators;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;

public class ResponseStatusCodeEvaluator implements IBusinessRuleEvaluator {

    private int code;

    public ResponseStatusCodeEvaluator(int code) {
        this.code = code;
    }

    @Override
    public boolean evaluate(SequenceHeader sh) {
        return ((WebSeqRootTracker) sh.getRootTracker()).getHttpRespCode() == code;
    }

}

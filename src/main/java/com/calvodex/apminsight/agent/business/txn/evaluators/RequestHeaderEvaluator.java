/*
 * Matches the request headers of a web sequence against the configured values. The cast to
 * WebSeqRootTracker throws for other root trackers, and BusinessTransactionRuleEvaluator.evaluate
 * catches that.
 */
package com.calvodex.apminsight.agent.business.txn.evaluators;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;

import java.util.List;
import java.util.Map;

public class RequestHeaderEvaluator extends HeaderEvaluator {

    public RequestHeaderEvaluator(Map<String, List<String>> header) {
        super(header);
    }

    @Override
    public boolean evaluate(SequenceHeader sh) {
        return super.evaluate(((WebSeqRootTracker) sh.getRootTracker()).getRequestHttpHeaders());
    }
}

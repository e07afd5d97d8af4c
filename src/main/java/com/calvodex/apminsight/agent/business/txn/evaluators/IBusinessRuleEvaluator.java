/*
 * One rule condition, tested against a traced sequence to give true or false.
 */
package com.calvodex.apminsight.agent.business.txn.evaluators;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;

public interface IBusinessRuleEvaluator {

    public boolean evaluate(SequenceHeader sh);
}

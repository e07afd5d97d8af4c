/*
 * Base for rules that compare header maps. It holds the configured map of header name to accepted
 * values, and each subclass supplies the actual headers of a request or response. A match needs at
 * least one configured header to be present with at least one accepted value.
 */
package com.calvodex.apminsight.agent.business.txn.evaluators;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;

import java.util.List;
import java.util.Map;

public abstract class HeaderEvaluator implements IBusinessRuleEvaluator {

    Map<String, List<String>> dsHeader;

    public HeaderEvaluator(Map<String, List<String>> header) {
        this.dsHeader = header;
    }

    @Override
    abstract public boolean evaluate(SequenceHeader sh);

    /**
     * Looks up names through the supplied map's get, so name matching follows that map's key
     * rules. An empty configured map gives false. Exceptions, such as a null configured map, are
     * logged and give false.
     */
    public boolean evaluate(Map<String, List<String>> headers) {
        if (headers == null) {
            return false;
        }
        try {
            for (Map.Entry<String, List<String>> entry : dsHeader.entrySet()) {
                List<String> headerValues = headers.get(entry.getKey());
                if (headerValues != null) {
                    for (String headerValue : entry.getValue()) { // NOTE: List.contains() searches in linear way
                        if (headerValues.contains(headerValue)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.error("[BTRuleEvaluation] Error occurred while evaluating headers " + e.getMessage());
            return false;
        }
        return false;
    }
}

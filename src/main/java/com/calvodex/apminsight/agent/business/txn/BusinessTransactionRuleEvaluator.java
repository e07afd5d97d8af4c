/*
 * Decides whether a traced request belongs to a configured business transaction. init reads a
 * config map with a "condition" expression over rule ids, a "rules" list of id/dataSource/value
 * entries and an optional "grouping" flag. It parses the condition into the shared
 * ExpressionEvaluator and builds one evaluator per rule, keyed by id. evaluate runs every rule
 * evaluator against a SequenceHeader and feeds the results, by id, to the parsed expression. init
 * must succeed before evaluate can return true.
 */
package com.calvodex.apminsight.agent.business.txn;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.business.txn.evaluators.ExpressionEvaluator;
import com.calvodex.apminsight.agent.business.txn.evaluators.IBusinessRuleEvaluator;
import com.calvodex.apminsight.agent.business.txn.evaluators.RequestHeaderEvaluator;
import com.calvodex.apminsight.agent.business.txn.evaluators.RequestMethodEvaluator;
import com.calvodex.apminsight.agent.business.txn.evaluators.RequestPathEvaluator;
import com.calvodex.apminsight.agent.business.txn.evaluators.ResponseHeaderEvaluator;
import com.calvodex.apminsight.agent.business.txn.evaluators.ResponseStatusCodeEvaluator;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BusinessTransactionRuleEvaluator implements JavaAgentConstants {

    private final ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator();
    private Map<String, IBusinessRuleEvaluator> rules;
    /**
     * Accepts only repeated groups of optional spaces and opening parentheses, one of not/and/or
     * or a digit run, then closing parentheses. For example "(1 and 2) or not 3" passes and "1 &&
     * 2" fails, so a rule can only be referenced by a numeric id.
     */
    private static final String SAFE_PATTERN = "^(\\s*\\(*\\s*(not|and|or|\\d+)\\s*\\)*\\s*)+$";
    /**
     * Set true only at the end of a successful init. It stays false if init aborts or throws, for
     * example from a parse error or a bad cast.
     */
    boolean isInitialized = false;
    boolean isGroupingAllowed = false;

    public void init(Map<String, Object> rules) {
        // A fresh map and a reset flag mean a later init with a bad condition disables evaluation
        // instead of keeping the previous rules.
        this.rules = new HashMap<>();
        isInitialized = false;
        String condition = (String) rules.get("condition");
        if (condition != null && !condition.isEmpty() && condition.matches(SAFE_PATTERN)) {
            expressionEvaluator.initialize(condition);
            // An absent "rules" entry makes this loop throw NullPointerException out of init.
            for (Map<String, Object> rule : (List<Map<String, Object>>) rules.get("rules")) {
                IBusinessRuleEvaluator evaluator = null;
                Object value = rule.get("value");
                // A null dataSource throws here. An unrecognised one falls to NO_OP, whose null
                // evaluator counts as false in evaluate.
                switch ((String) rule.get("dataSource")) {
                    case "request.path":
                        evaluator = Datasource.REQUEST_PATH.getEvaluator(value);
                        break;
                    case "request.httpMethod":
                        evaluator = Datasource.REQUEST_METHOD.getEvaluator(value);
                        break;
                    case "request.headers":
                        evaluator = Datasource.REQUEST_HEADER.getEvaluator(value);
                        break;
                    case "response.statusCode":
                        evaluator = Datasource.RESPONSE_STATUS.getEvaluator(value);
                        break;
                    case "response.headers":
                        evaluator = Datasource.RESPONSE_HEADER.getEvaluator(value);
                        break;
                    default:
                        evaluator = Datasource.NO_OP.getEvaluator(value);
                }
                // toString turns a numeric id such as 1 (Long) into "1", the same form as the
                // digit tokens in the condition. A duplicate id replaces the earlier rule.
                this.rules.put(rule.get("id").toString(), evaluator);
            }
            try {
                // A missing flag fails on unboxing and a non-Boolean fails the cast; both fall
                // back to false.
                isGroupingAllowed = (boolean) rules.get("grouping");
            } catch (Exception e) {
                isGroupingAllowed = false;
            }
            isInitialized = true;
            JavaAgent.logger.info("[BTRuleEvaluator] Initialized with rules: {} and condition: {}", this.rules.size(), condition);
        } else {
            JavaAgent.logger.error("[BTRuleEvaluator] Aborting, Invalid condition: " + condition);
        }
    }

    public boolean evaluate(SequenceHeader sh) {
        try {
            // Background sequences never match.
            if (!isInitialized || sh.getSequenceType() == SequenceType.BACKGROUND) {
                return false;
            }
            Map<String, Boolean> context = new HashMap<>();
            // Every rule is evaluated before the expression runs, so the context holds an entry
            // for each configured id.
            for (Map.Entry<String, IBusinessRuleEvaluator> rule : rules.entrySet()) {
                context.put(rule.getKey(), rule.getValue() != null && rule.getValue().evaluate(sh));
            }
            // A condition id with no rule makes the expression throw IllegalArgumentException,
            // which is caught below and turns into false.
            return expressionEvaluator.evaluate(context);
        } catch (Exception e) {
            JavaAgent.logger.error("[BTRuleEvaluator] Error occurred while evaluating rules: " + e.getMessage());
            return false;
        }
    }

    public boolean isGroupingAllowed() {
        return isGroupingAllowed;
    }

    /**
     * Maps a rule's dataSource to an evaluator; the value must already have the type each constant
     * casts to, e.g. a Number for RESPONSE_STATUS (JSON numbers arrive as Long).
     */
    private enum Datasource {
        REQUEST_PATH {
            @Override
            public IBusinessRuleEvaluator getEvaluator(Object value) {
                return new RequestPathEvaluator((String) value);
            }
        },
        REQUEST_METHOD {
            @Override
            public IBusinessRuleEvaluator getEvaluator(Object value) {
                return new RequestMethodEvaluator((String) value);
            }
        },
        REQUEST_HEADER {
            @Override
            public IBusinessRuleEvaluator getEvaluator(Object value) {
                return new RequestHeaderEvaluator((Map) value);
            }
        },
        RESPONSE_STATUS {
            @Override
            public IBusinessRuleEvaluator getEvaluator(Object value) {
                return new ResponseStatusCodeEvaluator(((Number) value).intValue());
            }
        },
        RESPONSE_HEADER {
            @Override
            public IBusinessRuleEvaluator getEvaluator(Object value) {
                return new ResponseHeaderEvaluator((Map) value);
            }
        },
        /**
         * Uses the base getEvaluator, which yields null.
         */
        NO_OP,;

        public IBusinessRuleEvaluator getEvaluator(Object value) {
            return null;
        }
    }

}

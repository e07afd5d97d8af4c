/*
 * Parses a boolean expression of and/or/not, parentheses and numeric variable names into a tree of
 * nodes, then evaluates it against a map from names to booleans. initialize tokenizes the text and
 * runs a recursive-descent parser: or binds loosest, then and, then not. The parse methods share
 * the tokens list and the position cursor. The resulting tree and its source text are kept, so
 * evaluate uses whichever expression was last parsed successfully.
 */
package com.calvodex.apminsight.agent.business.txn.evaluators;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionEvaluator {

    private abstract class ExpressionNode {

        public abstract boolean evaluate(Map<String, Boolean> variables);
    }

    private class VariableNode extends ExpressionNode {

        private final String variableName;

        public VariableNode(String variableName) {
            this.variableName = variableName;
        }

        @Override
        public boolean evaluate(Map<String, Boolean> variables) {
            // A missing name throws rather than counting as false. A name mapped to null fails
            // when unboxed on return.
            if (!variables.containsKey(variableName)) {
                throw new IllegalArgumentException("Unknown variable: " + variableName);
            }
            return variables.get(variableName);
        }
    }

    private class AndNode extends ExpressionNode {

        private final ExpressionNode left;
        private final ExpressionNode right;

        public AndNode(ExpressionNode left, ExpressionNode right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean evaluate(Map<String, Boolean> variables) {
            // Short-circuits, so when the left side is false the right side, and any unknown
            // variable in it, is never checked.
            return left.evaluate(variables) && right.evaluate(variables);
        }
    }

    private class OrNode extends ExpressionNode {

        private final ExpressionNode left;
        private final ExpressionNode right;

        public OrNode(ExpressionNode left, ExpressionNode right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean evaluate(Map<String, Boolean> variables) {
            // Short-circuits, so a true left side skips the right side and its variable checks.
            return left.evaluate(variables) || right.evaluate(variables);
        }
    }

    private class NotNode extends ExpressionNode {

        private final ExpressionNode operand;

        public NotNode(ExpressionNode operand) {
            this.operand = operand;
        }

        @Override
        public boolean evaluate(Map<String, Boolean> variables) {
            return !operand.evaluate(variables);
        }
    }

    private List<String> tokens = new ArrayList<>();
    private int position = 0;
    private ExpressionNode expressionNode = null;
    private String expressionAsString = null;

    public void initialize(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("Expression cannot be null or empty");
        }
        // The same text as the last successful parse skips re-parsing. The comparison is exact, so
        // added spaces force a new parse.
        if (expression.equals(expressionAsString)) {
            return;
        }
        this.tokens = tokenize(expression);
        this.position = 0;
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException("Empty expression");
        }
        // A throw from here on leaves expressionNode and expressionAsString unchanged, so the
        // previous tree still evaluates.
        ExpressionNode parsed = parseOrExpression();
        // Catches trailing input the grammar did not consume, e.g. "1 2" parses 1 and then rejects
        // 2.
        if (position < tokens.size()) {
            throw new IllegalArgumentException("Unexpected token: " + tokens.get(position));
        }
        this.expressionNode = parsed;
        this.expressionAsString = expression;
    }

    public boolean evaluate(Map<String, Boolean> variables) {
        if (expressionNode == null) {
            throw new IllegalStateException("No expression has been parsed. Initialize evaluator first.");
        }
        if (variables == null) {
            throw new IllegalArgumentException("Variables map cannot be null");
        }
        return expressionNode.evaluate(variables);
    }

    public boolean evaluate(String expression, Map<String, Boolean> variables) {
        initialize(expression);
        return evaluate(variables);
    }

    public List<Boolean> evaluateMultiple(String expression, java.util.List<Map<String, Boolean>> variableSets) {
        initialize(expression);
        List<Boolean> results = new ArrayList<>();
        for (Map<String, Boolean> variables : variableSets) {
            results.add(evaluate(variables));
        }
        return results;
    }

    public String getExpressionAsString() {
        return expressionAsString;
    }

    private List<String> tokenize(String expression) {
        List<String> tokens = new ArrayList<>();
        // find skips any characters that match no token, so "1 & 2" yields just 1 and 2. Matching
        // is case-insensitive and tokens are lowercased, so "AND" works and "1and2" splits into 1,
        // and, 2.
        expression = expression.replaceAll("\\s+", " ").trim();
        Pattern pattern = Pattern.compile("(\\(|\\)|and|or|not|\\d+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(expression);
        while (matcher.find()) {
            tokens.add(matcher.group().toLowerCase());
        }
        return tokens;
    }

    /**
     * Builds left-nested nodes: "1 or 2 and not 3" becomes Or(1, And(2, Not(3))), and "1 or 2 or
     * 3" becomes Or(Or(1, 2), 3).
     */
    private ExpressionNode parseOrExpression() {
        ExpressionNode result = parseAndExpression();
        while (position < tokens.size() && "or".equals(tokens.get(position))) {
            position++;
            ExpressionNode right = parseAndExpression();
            result = new OrNode(result, right);
        }
        return result;
    }

    private ExpressionNode parseAndExpression() {
        ExpressionNode result = parseNotExpression();
        while (position < tokens.size() && "and".equals(tokens.get(position))) {
            position++;
            ExpressionNode right = parseNotExpression();
            result = new AndNode(result, right);
        }
        return result;
    }

    private ExpressionNode parseNotExpression() {
        // not takes only a primary, so "not (1 and 2)" parses but "not not 1" throws on the second
        // not.
        if (position < tokens.size() && "not".equals(tokens.get(position))) {
            position++;
            return new NotNode(parsePrimaryExpression());
        }
        return parsePrimaryExpression();
    }

    private ExpressionNode parsePrimaryExpression() {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of expression");
        }
        String token = tokens.get(position);
        if ("(".equals(token)) {
            position++;
            ExpressionNode result = parseOrExpression();
            if (position < tokens.size() && ")".equals(tokens.get(position))) {
                position++;
                return result;
            }
            throw new IllegalArgumentException("Missing closing parenthesis");
        }
        // Any other token becomes a variable. The tokenizer only produces digit runs otherwise, so
        // variable names are always numeric strings.
        if (token.equals("and") || token.equals("or") || token.equals("not") || token.equals(")")) {
            throw new IllegalArgumentException("Unexpected token: " + token);
        }
        position++;
        return new VariableNode(token);
    }
}

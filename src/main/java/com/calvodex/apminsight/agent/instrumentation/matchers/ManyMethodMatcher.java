/*
 * Folds several method matchers into one that accepts a name and descriptor pair as soon as any of
 * them does, in the order given.
 */
package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Arrays;

/**
 * Matches a method when any of the given matchers does.
 */
public class ManyMethodMatcher extends MethodMatcher {

    private final MethodMatcher[] matchers;

    public ManyMethodMatcher(MethodMatcher... matchers) {
        super();
        this.matchers = matchers != null ? matchers : new MethodMatcher[0];
    }

    @Override
    public boolean matches(String name, String descriptor) {
        // With a null or empty array, no method matches; null entries are skipped.
        for (MethodMatcher matcher : matchers) {
            if (matcher != null && matcher.matches(name, descriptor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ManyMethodMatcher" + Arrays.toString(matchers);
    }
}

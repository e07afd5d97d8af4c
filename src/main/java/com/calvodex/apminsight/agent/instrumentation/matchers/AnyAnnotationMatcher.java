/*
 * Folds several annotation matchers into one that accepts a descriptor as soon as any of them
 * does, trying them in the order given.
 */
package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Arrays;

/**
 * Matches an annotation when any of the given matchers does.
 */
public class AnyAnnotationMatcher extends AnnotationMatcher {

    private final AnnotationMatcher[] matchers;

    public AnyAnnotationMatcher(AnnotationMatcher... matchers) {
        // The inherited descriptor stays null and is never read, because matches and toString are
        // both overridden.
        super(null);
        this.matchers = matchers != null ? matchers : new AnnotationMatcher[0];
    }

    @Override
    public boolean matches(String annotationDesc) {
        for (AnnotationMatcher matcher : matchers) {
            if (matcher != null && matcher.matches(annotationDesc)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "AnyAnnotationMatcher" + Arrays.toString(matchers);
    }
}

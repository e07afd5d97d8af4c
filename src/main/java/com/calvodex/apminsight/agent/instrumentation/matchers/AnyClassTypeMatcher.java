/*
 * Folds several class matchers into one that accepts a class as soon as any of them does, passing
 * each the same name, superclass chain and interface list.
 */
package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Arrays;

/**
 * Matches a class when any of the given matchers does.
 */
public class AnyClassTypeMatcher extends ClassTypeMatcher {

    private final ClassTypeMatcher[] matchers;

    public AnyClassTypeMatcher(ClassTypeMatcher... matchers) {
        super();
        this.matchers = matchers != null ? matchers : new ClassTypeMatcher[0];
    }

    @Override
    public boolean matches(String internalName, String[] superClassNames, String[] interfaceNames) {
        for (ClassTypeMatcher matcher : matchers) {
            // Null entries are skipped, and with no matchers, or a null array, no class matches.
            if (matcher != null && matcher.matches(internalName, superClassNames, interfaceNames)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "AnyClassTypeMatcher" + Arrays.toString(matchers);
    }
}

package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matches a class by its own name only: first an equal internal name, then the name taken as a
 * regular expression over the whole internal name (custom class keys may be patterns). The
 * superclasses and interfaces play no part.
 */
public class ClassMatcher extends ClassTypeMatcher {

    private final Pattern pattern;

    public ClassMatcher(String className) {
        super(className);
        Pattern p = null;
        if (this.className != null) {
            try {
                p = Pattern.compile(this.className);
            } catch (PatternSyntaxException e) {
                // Not a pattern: only an equal name matches.
            }
        }
        this.pattern = p;
    }

    @Override
    public boolean matches(String internalName, String[] superClassNames, String[] interfaceNames) {
        if (className == null || internalName == null) {
            return false;
        }
        return className.equals(internalName) || (pattern != null && pattern.matcher(internalName).matches());
    }
}

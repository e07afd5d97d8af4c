package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matches a method by name and descriptor (e.g. {@code "execute"}, {@code "(Ljava/lang/String;)Z"}).
 * <p>
 * A value written between slashes, such as {@code "/.*\/"}, is a regular expression over the whole
 * name or descriptor. Otherwise the name matches when equal, or else taken as a regular expression
 * (custom method names are patterns); the descriptor matches only when equal. With several
 * descriptors, any of them is enough. An equal string always matches, so
 * {@code matches(name, "/.*\/")} is true for a matcher written with {@code "/.*\/"}.
 */
public class MethodMatcher {

    private final String methodName;
    private final Pattern namePattern;
    private final String[] descriptors;
    private final Pattern[] descPatterns;

    public MethodMatcher(String methodName, String descriptor) {
        this(methodName, new String[]{descriptor});
    }

    public MethodMatcher(String methodName, String[] descriptors) {
        this.methodName = methodName != null ? methodName.trim() : null;
        this.namePattern = this.methodName == null ? null
                : isRegex(this.methodName) ? compile(this.methodName.substring(1, this.methodName.length() - 1)) : compile(this.methodName);
        int n = descriptors != null ? descriptors.length : 0;
        this.descriptors = new String[n];
        this.descPatterns = new Pattern[n];
        for (int i = 0; i < n; i++) {
            String desc = descriptors[i] != null ? descriptors[i].trim() : null;
            this.descriptors[i] = desc;
            this.descPatterns[i] = desc != null && isRegex(desc) ? compile(desc.substring(1, desc.length() - 1)) : null;
        }
    }

    /**
     * For matchers that only combine other matchers.
     */
    protected MethodMatcher() {
        this.methodName = null;
        this.namePattern = null;
        this.descriptors = new String[0];
        this.descPatterns = new Pattern[0];
    }

    /**
     * @param name       method name, e.g. {@code "execute"} or {@code "<init>"}
     * @param descriptor method descriptor, e.g. {@code "(Ljava/lang/String;)Z"}
     * @return true if both the name and the descriptor are accepted
     */
    public boolean matches(String name, String descriptor) {
        if (methodName == null || name == null || descriptor == null) {
            return false;
        }
        if (!methodName.equals(name) && (namePattern == null || !namePattern.matcher(name).matches())) {
            return false;
        }
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptor.equals(descriptors[i]) || (descPatterns[i] != null && descPatterns[i].matcher(descriptor).matches())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRegex(String value) {
        return value.length() >= 2 && value.startsWith("/") && value.endsWith("/");
    }

    private static Pattern compile(String regex) {
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            // Not a pattern: only an equal value matches.
            return null;
        }
    }

    @Override
    public String toString() {
        return "MethodMatcher[" + methodName + " " + Arrays.toString(descriptors) + "]";
    }
}

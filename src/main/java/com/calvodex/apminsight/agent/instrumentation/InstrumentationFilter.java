package com.calvodex.apminsight.agent.instrumentation;

import java.util.regex.Pattern;

/**
 * Tells which classes are never instrumented: the agent's own classes and libraries, and the
 * packages listed in {@code exclude.packages} of apminsight.conf. Class names are JVM internal
 * names, such as {@code com/acme/shop/Cart}.
 */
public final class InstrumentationFilter {

    /**
     * The agent's classes and its relocated libraries. With the agent on the boot class path they
     * have no class loader to tell them apart, so they are known by name.
     */
    private static final String AGENT_PACKAGES = "com/calvodex/apminsight/agent/.*|com/calvodex/org/.*"; //No I18N

    private static volatile Pattern exclusionPattern = Pattern.compile(AGENT_PACKAGES);

    private InstrumentationFilter() {
    }

    /**
     * Adds the given packages to the exclusions. Entries are separated by commas; each is a package
     * or class name prefix, with dots or slashes, where {@code *} stands for any characters. For
     * example {@code com.acme.internal, org.foo.*Generated} excludes every class under
     * com/acme/internal and the classes under org/foo whose names then contain "Generated".
     */
    public static void updateExclusionPattern(String excludePackages) {
        StringBuilder pattern = new StringBuilder(AGENT_PACKAGES);
        for (String entry : excludePackages.split(",")) {
            entry = entry.trim().replace('.', '/');
            if (entry.isEmpty()) {
                continue;
            }
            pattern.append('|');
            String[] parts = entry.split("\\*", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    pattern.append(".*");
                }
                if (!parts[i].isEmpty()) {
                    pattern.append(Pattern.quote(parts[i]));
                }
            }
            pattern.append(".*");
        }
        exclusionPattern = Pattern.compile(pattern.toString());
    }

    /**
     * @param className internal name of a class
     * @return true if the class must not be instrumented
     */
    public static boolean isExcluded(String className) {
        return exclusionPattern.matcher(className).matches();
    }
}

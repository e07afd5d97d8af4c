package com.calvodex.apminsight.agent.instrumentation.matchers;

/**
 * Matches a class by its JVM internal name (e.g. {@code org/postgresql/jdbc/PgStatement}): the
 * class itself, or any class whose superclass chain holds that name.
 * <p>
 * The class hierarchy is given by the caller as the engine resolves it from class bytes, so
 * nothing is ever loaded to match. The name is trimmed, since some definitions write it with a
 * leading space.
 */
public class ClassTypeMatcher {

    protected final String className;

    public ClassTypeMatcher(String className) {
        this.className = className != null ? className.trim() : null;
    }

    /**
     * For matchers that only combine other matchers.
     */
    protected ClassTypeMatcher() {
        this(null);
    }

    /**
     * @param internalName     internal name of the class being matched
     * @param superClassNames  internal names of its superclasses, nearest first (java/lang/Object may
     *                         be included), or null when unknown
     * @param interfaceNames   internal names of every interface the class implements, directly,
     *                         through its superclasses or through superinterfaces, or null when
     *                         unknown
     * @return true if this matcher accepts the class
     */
    public boolean matches(String internalName, String[] superClassNames, String[] interfaceNames) {
        if (className == null || internalName == null) {
            return false;
        }
        return className.equals(internalName) || contains(superClassNames, className);
    }

    static boolean contains(String[] names, String name) {
        if (names != null) {
            for (String n : names) {
                if (name.equals(n)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + className + "]";
    }
}

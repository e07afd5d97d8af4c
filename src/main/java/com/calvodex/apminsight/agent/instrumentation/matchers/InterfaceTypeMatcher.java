package com.calvodex.apminsight.agent.instrumentation.matchers;

/**
 * Matches a class that implements the named interface, directly, through a superclass or through
 * a superinterface. The interface names given to {@link #matches} must already hold the
 * transitive set.
 */
public class InterfaceTypeMatcher extends ClassTypeMatcher {

    public InterfaceTypeMatcher(String interfaceName) {
        super(interfaceName);
    }

    @Override
    public boolean matches(String internalName, String[] superClassNames, String[] interfaceNames) {
        return className != null && contains(interfaceNames, className);
    }
}

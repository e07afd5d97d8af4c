package com.calvodex.apminsight.agent.metrics;

/**
 * Identifies a metric by context, namespace and name. Equality is built from the getters, so an
 * anonymous subclass that overrides {@link #getNameSpace()} finds the metric stored under the
 * overridden value.
 */
public class MetricName {

    private final String contextName;
    private final String nameSpace;
    private final String name;

    public MetricName(String contextName, String nameSpace, String name) {
        this.contextName = contextName;
        this.nameSpace = nameSpace;
        this.name = name;
    }

    public String getContextName() {
        return contextName;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        int hash = getContextName() == null ? 0 : getContextName().hashCode();
        hash = 31 * hash + (getNameSpace() == null ? 0 : getNameSpace().hashCode());
        return 31 * hash + (getName() == null ? 0 : getName().hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MetricName)) {
            return false;
        }
        MetricName other = (MetricName) o;
        return equal(getContextName(), other.getContextName()) && equal(getNameSpace(), other.getNameSpace()) && equal(getName(), other.getName());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

package com.calvodex.apminsight.agent.jmx;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the beans and operations of an extension. Subclasses add their beans and name the metric
 * prefix.
 */
public abstract class AbstractJmxExtension implements JmxExtension {

    private final List<JmxBean> jmxBeans = new ArrayList<JmxBean>();

    private final List<JmxBeanOperation> jmxBeanOperations = new ArrayList<JmxBeanOperation>();

    protected void addJmxBean(JmxBean jmxBean) {
        jmxBeans.add(jmxBean);
    }

    /**
     * Returns the live list, so a subclass can clear it before it reloads its beans.
     */
    @Override
    public List<JmxBean> getJmxBeans() {
        return jmxBeans;
    }

    @Override
    public List<JmxBeanOperation> getJmxBeanOperations() {
        return jmxBeanOperations;
    }

    @Override
    public abstract String getJMXPrefix();
}

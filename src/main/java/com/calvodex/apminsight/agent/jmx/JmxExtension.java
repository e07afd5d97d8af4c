package com.calvodex.apminsight.agent.jmx;

import java.util.Collection;

/**
 * A set of JMX beans to read, and of bean operations to invoke before reading them, that
 * {@link JmxExecutioner} runs as one.
 */
public interface JmxExtension {

    Collection<JmxBeanOperation> getJmxBeanOperations();

    Collection<JmxBean> getJmxBeans();

    /**
     * Prefix of the metric names made from this extension's values.
     */
    String getJMXPrefix();
}

package com.calvodex.apminsight.agent.jmx;

import java.util.Arrays;

/**
 * One bean definition: an ObjectName, possibly a pattern, a metric name template whose
 * "{key}" placeholders take the matching MBean's key properties, and the attributes to read.
 */
public class JmxBean {

    private final String bean;
    private final String name;
    private final String[] attributes;

    public JmxBean(String bean, String name, String... attributes) {
        this.bean = bean;
        this.name = name;
        this.attributes = attributes;
    }

    public String getBean() {
        return bean;
    }

    public String getName() {
        return name;
    }

    public String[] getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "JmxBean[bean=" + bean + ", name=" + name + ", attributes=" + Arrays.toString(attributes) + "]"; //No I18N
    }
}

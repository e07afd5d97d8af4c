package com.calvodex.apminsight.agent.jmx;

import java.util.Map;

/**
 * The attribute values read from one MBean, keyed "&lt;metric name&gt;-&lt;attribute&gt;". A value
 * is null where the attribute could be reached but held nothing.
 */
public class JmxValue {

    private final Map<String, Object> values;

    public JmxValue(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return String.valueOf(values);
    }
}

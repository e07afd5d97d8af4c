package com.calvodex.apminsight.agent.metrics;

import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;

/**
 * The data a {@link Metric} holds. It is written as the last element of the metric's JSON entry
 * in the data payload.
 */
public interface MetricData extends JSONStreamAware {

    @Override
    void writeJSONString(Writer out) throws IOException;
}

package com.calvodex.apminsight.agent.metrics;

import com.calvodex.org.json.simple.JSONStreamAware;
import com.calvodex.org.json.simple.JSONValue;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * One entry of the data payload. It is written as [namespace, name, data]; the context is given
 * by the payload it is sent in.
 */
public class Metric implements JSONStreamAware {

    private final MetricName metricName;
    private final MetricType metricType;
    private final MetricData metricData;

    /**
     * The data is created here for the type, so callers may cast getMetricData() at once.
     */
    public Metric(MetricName metricName, MetricType metricType) {
        this.metricName = metricName;
        this.metricType = metricType;
        this.metricData = metricType.createMetricData();
    }

    public MetricName getMetricName() {
        return metricName;
    }

    public MetricType getMetricType() {
        return metricType;
    }

    public MetricData getMetricData() {
        return metricData;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        out.write('[');
        JSONValue.writeJSONString(metricName.getNameSpace(), out);
        out.write(',');
        JSONValue.writeJSONString(metricName.getName(), out);
        out.write(',');
        metricData.writeJSONString(out);
        out.write(']');
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        try {
            writeJSONString(writer);
        } catch (IOException e) {
            return super.toString();
        }
        return writer.toString();
    }
}

package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.org.json.simple.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom metrics of the application, keyed by the name the application gives. A "sum" metric
 * keeps the running total per key, an "average" metric the total and the number of values. At
 * most metricstore.custom.metric.bucket.size keys are kept; values of later keys are added under
 * MetricConstants.OVERFLOW. Application threads record concurrently, so access is synchronized.
 */
public class AppParamMetric implements MetricData {

    private final Map<String, double[]> values = new LinkedHashMap<String, double[]>();
    private boolean isAverage = false;

    public synchronized void recordData(String key, double value, String metricName) {
        double[] sumAndCount = values.get(key);
        if (sumAndCount == null) {
            if (values.size() >= JavaAgent.getInstance().getAgentConfig().getMaxCustomMetricStoreSize()) {
                key = MetricConstants.OVERFLOW;
                sumAndCount = values.get(key);
            }
            if (sumAndCount == null) {
                sumAndCount = new double[2];
                values.put(key, sumAndCount);
            }
        }
        sumAndCount[0] += value;
        sumAndCount[1]++;
        isAverage = MetricConstants.AP_METRIC_NAME_AVERAGE.equals(metricName);
    }

    /**
     * Sum: {key: total}. Average: {key: [total, count]}.
     */
    private synchronized Map<String, Object> getDataInMap() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, double[]> entry : values.entrySet()) {
            double[] sumAndCount = entry.getValue();
            data.put(entry.getKey(), isAverage ? Arrays.asList(sumAndCount[0], (long) sumAndCount[1]) : (Object) sumAndCount[0]);
        }
        return data;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(getDataInMap(), out);
    }

    @Override
    public String toString() {
        return JSONObject.toJSONString(getDataInMap());
    }
}

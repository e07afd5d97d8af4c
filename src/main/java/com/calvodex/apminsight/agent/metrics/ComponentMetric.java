/*
 * Accumulates per-component time, call count and error count, plus optional HTTP client bytes and
 * response-code counts, in an insertion-ordered map. Per-call recording passes getComponentData a
 * limit from agent config, capped by COMP_LIMIT. Merging another metric passes COMP_LIMIT
 * directly. getDataInMap builds a fresh map each time, placing the component list between the
 * inherited time figures and the log and resource-consumption data.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.org.json.simple.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds, per component, the exclusive time, call count and error count spent by a transaction,
 * keyed by component, server address and remote instance id. A transaction keeps at most
 * transaction.component.store.size entries (never more than COMP_LIMIT), and a merged instance
 * metric at most COMP_LIMIT; calls beyond the limit are added to one OVERFLOW entry.
 */
public class ComponentMetric extends ResourceConsumptionMetric implements MetricConstants {

    private final Map<String, ComponentData> components = new LinkedHashMap<String, ComponentData>();
    private boolean isBusinessTxn = false;

    public void recordComponentData(Component component, int exclusiveTime, boolean isError) {
        recordComponentData(component, null, null, exclusiveTime, isError, null);
    }

    public void recordComponentData(Component component, String host, int exclusiveTime, boolean isError) {
        recordComponentData(component, host, null, exclusiveTime, isError, null);
    }

    public void recordComponentData(Component component, String host, String instanceId, int exclusiveTime, boolean isError) {
        recordComponentData(component, host, instanceId, exclusiveTime, isError, null);
    }

    /**
     * httpClientData may carry "hbytesin" and "hbytes" (summed) and "httpcode" (counted per
     * code).
     */
    public void recordComponentData(Component component, String host, String instanceId, int exclusiveTime, boolean isError, Map<String, Object> httpClientData) {
        // A null component records nothing, not even into OVERFLOW.
        if (component == null) {
            return;
        }
        // A configured limit of 0 or less makes every new component go to OVERFLOW, since the map
        // size is always at least that limit.
        int limit = Math.min(JavaAgent.getInstance().getAgentConfig().getComponentsPerTxnLimit(), COMP_LIMIT);
        ComponentData data = getComponentData(component.toString(), component.isExternal(), host, instanceId, limit);
        data.time += exclusiveTime;
        data.count++;
        if (isError) {
            data.errorCount++;
        }
        if (httpClientData != null) {
            data.addHttpClientData(httpClientData);
        }
    }

    /**
     * Adds the other metric's components into this one and leaves the other unchanged.
     */
    public void recordComponentData(ComponentMetric componentMetric) {
        for (Map.Entry<String, ComponentData> entry : componentMetric.components.entrySet()) {
            ComponentData other = entry.getValue();
            // The other metric's OVERFLOW entry has null host and instance id, so its composed key
            // never equals OVERFLOW and misses. A limit of 0 then always fails the size check,
            // which routes it into this metric's OVERFLOW entry instead of a new entry.
            int limit = OVERFLOW.equals(entry.getKey()) ? 0 : COMP_LIMIT;
            // isExternal, host and instance id of an existing entry are kept; only the counters of
            // other are added.
            getComponentData(other.name, other.isExternal, other.host, other.instanceId, limit).add(other);
        }
    }

    public void markAsBusinessTxn(boolean isBusinessTxn) {
        this.isBusinessTxn = isBusinessTxn;
    }

    private ComponentData getComponentData(String name, boolean isExternal, String host, String instanceId, int limit) {
        // Concatenation turns a null host or instance id into the text "null", so nulls still
        // group consistently.
        String key = name + SPLITTER + host + SPLITTER + instanceId;
        ComponentData data = components.get(key);
        if (data == null) {
            // Only new keys are diverted; components already stored keep updating their own entry.
            // With limit 3 and three entries, a fourth distinct component creates OVERFLOW,
            // leaving 4 entries.
            if (components.size() >= limit) {
                key = OVERFLOW;
                data = components.get(key);
                if (data == null) {
                    // The overflow entry is stored under the bare OVERFLOW key, not a composed
                    // key, and carries no host or instance id.
                    data = new ComponentData(OVERFLOW, false, null, null);
                    components.put(key, data);
                }
                return data;
            }
            data = new ComponentData(name, isExternal, host, instanceId);
            components.put(key, data);
        }
        return data;
    }

    /**
     * Keys in order: time ([total, min, max, count, error count]), error_rt, components (when
     * any), logmetric, cputime, memalloc and isBTxn (only for business transactions).
     */
    protected Map<String, Object> getDataInMap() {
        // LinkedHashMap keeps the documented key order in the written JSON.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put(TIME, getDataInList());
        data.put(ERROR_TXN_RESPONSE_TIME, error_rt);
        // With no components recorded, the components key is left out entirely.
        if (!components.isEmpty()) {
            List<Map<String, Object>> componentsList = new ArrayList<Map<String, Object>>(components.size());
            for (ComponentData componentData : components.values()) {
                componentsList.add(componentData.getDataInMap());
            }
            data.put(METRIC_JSON_COMPONENTS, componentsList);
        }
        // Both inherited helpers receive the map and add their own keys to it.
        getLogCountDataInMap(data);
        getResourceConsumptionDataInMap(data);
        // False writes nothing rather than an explicit false.
        if (isBusinessTxn) {
            data.put(IS_BUSINESS_TRANSACTION, true);
        }
        return data;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // The map is rebuilt on every write, so the output shows the counters as they stand at
        // that moment.
        JSONObject.writeJSONString(getDataInMap(), out);
    }

    @Override
    public String toString() {
        return JSONObject.toJSONString(getDataInMap());
    }

    /**
     * One accumulator per component key; the identity fields are fixed at creation and only the
     * counters change.
     */
    private static final class ComponentData {
        private final String name;
        private final boolean isExternal;
        private final String host;
        private final String instanceId;
        private long time = 0;
        private long count = 0;
        private long errorCount = 0;
        /**
         * -1 marks bytes never captured, which getDataInMap omits; a captured 0 is still written.
         */
        private long bytesIn = -1;
        private long bytesOut = -1;
        /**
         * Created only when the first response code arrives, so components without HTTP data carry
         * no code map.
         */
        private Map<String, Integer> httpCodes = null;

        private ComponentData(String name, boolean isExternal, String host, String instanceId) {
            this.name = name;
            this.isExternal = isExternal;
            this.host = host;
            this.instanceId = instanceId;
        }

        private void addHttpClientData(Map<String, Object> httpClientData) {
            Object value = httpClientData.get(HTTP_REQUEST_SIZE);
            // Values that are not Numbers are ignored. Math.max starts a first capture from 0: -1
            // then 200 gives 200, then 300 more gives 500.
            if (value instanceof Number) {
                bytesIn = Math.max(bytesIn, 0) + ((Number) value).longValue();
            }
            value = httpClientData.get(HTTP_BYTES_WRITTEN);
            if (value instanceof Number) {
                bytesOut = Math.max(bytesOut, 0) + ((Number) value).longValue();
            }
            value = httpClientData.get(HTTP_RESPONSE_CODE);
            // String.valueOf makes an Integer 404 and a String "404" count under the same key.
            if (value != null) {
                addHttpCode(String.valueOf(value), 1);
            }
        }

        private void addHttpCode(String code, int count) {
            if (httpCodes == null) {
                httpCodes = new LinkedHashMap<String, Integer>();
            }
            Integer current = httpCodes.get(code);
            httpCodes.put(code, current == null ? count : current + count);
        }

        private void add(ComponentData other) {
            time += other.time;
            count += other.count;
            errorCount += other.errorCount;
            // An uncaptured side of other (-1) leaves this side unchanged, so merging two
            // uncaptured entries stays -1.
            if (other.bytesIn > -1) {
                bytesIn = Math.max(bytesIn, 0) + other.bytesIn;
            }
            if (other.bytesOut > -1) {
                bytesOut = Math.max(bytesOut, 0) + other.bytesOut;
            }
            if (other.httpCodes != null) {
                for (Map.Entry<String, Integer> entry : other.httpCodes.entrySet()) {
                    addHttpCode(entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * The host and port are parsed from the standardized server address ("host/ip:port").
         */
        private Map<String, Object> getDataInMap() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put(METRIC_JSON_COMPONENT_NAME, name);
            data.put(METRIC_JSON_COMPONENT_ISEXTERNAL, isExternal);
            data.put(METRIC_JSON_COMPONENT_TIME, time);
            data.put(METRIC_JSON_COMPONENT_COUNT, count);
            data.put(METRIC_JSON_COMPONENT_ERROR, errorCount);
            // Without a host, neither host nor port is written; the port is written only when it
            // parses to a positive number.
            if (host != null) {
                data.put(METRIC_JSON_COMPONENT_HOST, InetAddressUtil.getHostName(host));
                int port = InetAddressUtil.getPort(host);
                if (port > 0) {
                    data.put(METRIC_JSON_COMPONENT_PORT, port);
                }
            }
            if (instanceId != null) {
                data.put(METRIC_JSON_COMPONENT_INSTANCEID, instanceId);
            }
            if (bytesIn > -1) {
                data.put(HTTP_REQUEST_SIZE, bytesIn);
            }
            if (bytesOut > -1) {
                data.put(HTTP_BYTES_WRITTEN, bytesOut);
            }
            if (httpCodes != null) {
                data.put(HTTP_RESPONSE_CODE, httpCodes);
            }
            return data;
        }
    }
}

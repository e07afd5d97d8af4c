/*
 * Assembles one transaction's JSON payload in the shape {"apm": {"data": true, "application_info",
 * "transaction_info", "method_info": {"span_info": [...]}}}. The constructor requires an
 * ApplicationInfo. The transaction and span parts are attached afterwards through setters, and the
 * map is rebuilt on every serialization.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ARTData implements ARTConstants, JSONStreamAware {
    private ApplicationInfo apmInfo;
    private TransactionInfo txnInfo;
    private List<SpanInfo> spansList;

    /**
     * Fails fast on a null ApplicationInfo, so every payload carries application identity.
     */
    public ARTData(ApplicationInfo apmInfo) throws Exception {
        if(apmInfo == null) {
            throw new Exception("ApmInfo is null, stopping data construction");
        }
        this.apmInfo = apmInfo;
    }

    public void setTxnInfo(TransactionInfo txnInfo) {
        this.txnInfo = txnInfo;
    }

    public void setSpansList(List<SpanInfo> spansList) {
        this.spansList = spansList;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        Map<String, Object> finalData = new HashMap<>();
        finalData.put(APM, getFinalFormat());
        JSONObject.writeJSONString(finalData, out);
    }

    private Map getFinalFormat() {
        Map<String, Object> finalData = new HashMap<>();
        finalData.put(DATA, true);
        finalData.put(APPLICATION_INFO, apmInfo);
        finalData.put(TXN_INFO, txnInfo);
        // When no span list was set, the whole method_info section is left out. A null txnInfo, by
        // contrast, is still put into the map.
        if(spansList != null) {
            Map<String, List<SpanInfo>> spansData = new HashMap<>();
            spansData.put(SPAN_INFO, spansList);
            finalData.put(METHOD_INFO, spansData);
        }
        return finalData;
    }

    /**
     * Returns the inner map without the outer "apm" wrapper, built through HashMap.toString rather
     * than JSON serialization.
     */
    public String toString() {
        return getFinalFormat().toString();
    }
}

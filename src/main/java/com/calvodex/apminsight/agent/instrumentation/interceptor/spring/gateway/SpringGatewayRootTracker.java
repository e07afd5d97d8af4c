package com.calvodex.apminsight.agent.instrumentation.interceptor.spring.gateway;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.trackers.http.HttpParamsObfuscator;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpringGatewayRootTracker extends WebSeqRootTracker {

    private String uri;
    private String method;
    private String params;

    public SpringGatewayRootTracker(PointcutProperties pointcutProperties, Object request) {
        // The superclass gets null in its two remaining slots, so everything about the request
        // comes from the reflective reads below.
        super(pointcutProperties, null, null);
        extractReqeustInfo(request);
    }

    /**
     * Reads run in order: URI, method, then query params. The first failure stops the rest,
     * leaving that field and any later ones null. The local variable method shadows the field,
     * which is why the HTTP method is stored through this.method.
     */
    private void extractReqeustInfo(Object request) {
        try {
            Method method = request.getClass().getMethod("getURI");
            uri = method.invoke(request).toString();
            method = request.getClass().getMethod("getMethod");
            this.method = method.invoke(request).toString();
            method = request.getClass().getMethod("getQueryParams");
            params = method.invoke(request).toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[SpringGateway] Unable to extract request info. Exception: "+th.getMessage());//No i18n
        }
    }

    @Override
    protected String assignSequenceName() {
        try {
            URL url = new URL(uri);
            WebSequenceConfig webSeqConfig = ContextInfoManager.getInstance().getContextInfoOrDefault(httpContext).getConfig().getWebSeqConfig();
            // Only the URL path is used, so any query part of the URI stays out of the name;
            // normalizeURI turns it into the reported name while the raw path is kept separately.
            unnormalizedSeqName = url.getPath();
            seqName = SequenceURINormalizer.normalizeURI(unnormalizedSeqName);

            if (webSeqConfig.canSeqNamingUseRequestURL()) {
                // getPort returns -1 when the URI names no port, so only the host and a slash are
                // added. With an explicit port 8080, the prefix becomes host:8080/.
                String hostPart = url.getHost() + (url.getPort() != -1 ? (":" + url.getPort()) : "") + "/";
                unnormalizedSeqName = hostPart + unnormalizedSeqName;
                seqName = hostPart + seqName;
            }
            if (webSeqConfig.seqNamingUseMethodName()) {
                // The method prefix is applied last, so with both options on, a GET request yields
                // GET - host/... as the name. The unnormalized and normalized names always receive
                // identical prefixes.
                unnormalizedSeqName = this.method + " - " + unnormalizedSeqName;
                seqName = this.method + " - " + seqName;
            }
            if (webSeqConfig.isRecordSequenceTraceInputParams()) {
                params = HttpParamsObfuscator.obfuscate(this.params);
            } else {
                params = null;
            }
            hasMetric = true;
        } catch (Throwable th) {
            JavaAgent.logger.warn("[Spring Gateway] Trouble assigning seq name. Exception: " + th.getMessage()); //No i18n
        }
        // If the URI was null or malformed, the catch above leaves seqName as it was and hasMetric
        // unset; an empty or null name falls back to unknown.
        return StringUtils.isEmptyString(seqName) ? "unknown" : seqName;
    }

    @Override
    public Map<String, Object> getContextualMetrics() {
        // Capacity four with load factor one. The linked map keeps the method name ahead of the
        // query string, and http_method_name is put even when the method read failed and is null.
        Map<String, Object> xtraMetrics = new LinkedHashMap<>(4, 1f);
        xtraMetrics.put("http_method_name", method);
        if (params != null) {
            xtraMetrics.put("http_query_str", params);
        }
        return xtraMetrics;
    }
}

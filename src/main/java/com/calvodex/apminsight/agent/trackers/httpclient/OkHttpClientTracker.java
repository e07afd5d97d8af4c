/*
 * Records an outgoing HTTP call whose intercepted object exposes request(); url, method, status,
 * headers, query and body length are all read by reflection. The constructor fetches the request
 * once and stores its url and method, and quit adds nothing beyond the superclass. Request and
 * response share one header path through headers().toMultimap() and one size path through
 * body().contentLength(). Failures are logged or swallowed and give the stored field value, -1 or
 * null.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class OkHttpClientTracker extends AbstractHttpClientTracker {
    public OkHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        try {
            // thiz is the call object; its request() supplies url and method, and a failure leaves
            // both as the superclass set them.
            Method m = thiz.getClass().getMethod("request");
            m.setAccessible(true);
            Object request = m.invoke(thiz);
            httpUrl = getRequestUrl(request);
            method = getHttpMethod(request);
        } catch (Exception e) {
            JavaAgent.logger.warn("[OkHttpCLient] Unable to get request details. Exception: " + e);
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
    }
    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method m = requestObject.getClass().getMethod("url");
            m.setAccessible(true);
            // The url object's string form is stored; on failure the stored httpUrl is returned.
            return m.invoke(requestObject).toString();
        } catch (Exception e) {
            return httpUrl;
        }
    }
    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Method m = requestObject.getClass().getMethod("method");
            m.setAccessible(true);
            return m.invoke(requestObject).toString();
        } catch (Exception e) {
            return method;
        }
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("code");
            m.setAccessible(true);
            // code() is unboxed to int; failure falls back to the stored statusCode.
            return (int) m.invoke(respObj);
        } catch (Exception e) {
            return statusCode;
        }
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {

    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        return null;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, Pattern excludePattern) {
        return extractHeaders(requestObject, excludePattern);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, Pattern excludePattern) {
        return extractHeaders(responseObject, excludePattern);
    }

    /**
     * Keeps the toMultimap() entries whose names do not fully match excludePattern. Value lists
     * are stored as returned, not copied, and an empty result becomes null.
     */
    private Map<String, List<String>> extractHeaders(Object requestOrResponseObject, Pattern excludePattern){
        Map<String, List<String>> filteredHeaders = new HashMap<>();
        try {
            Method m = requestOrResponseObject.getClass().getMethod("headers");
            m.setAccessible(true);
            Object headersObj = m.invoke(requestOrResponseObject);

            m = headersObj.getClass().getMethod("toMultimap");
            m.setAccessible(true);
            Map<String, List<String>> allHeaders = (Map<String, List<String>>) m.invoke(headersObj);
            for (Map.Entry<String, List<String>> entry : allHeaders.entrySet()) {
                if (!excludePattern.matcher(entry.getKey()).matches()){
                    filteredHeaders.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("[OkHttpClient] Unable to extract headers. Exception: " + e.getMessage());
        }
        return filteredHeaders.isEmpty() ? null : filteredHeaders;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            Method urlMethod = requestObject.getClass().getMethod("url");
            Object urlObj = urlMethod.invoke(requestObject);
            // The query comes from the url object's query(), so no '?' search is needed. "a=1&a=2"
            // gives {a=[1, 2]}, and pairs without '=' are dropped.
            Method queryMethod = urlObj.getClass().getMethod("query");
            String query = (String) queryMethod.invoke(urlObj);

            if (query != null && !query.isEmpty()) {
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2) {
                        String key = keyValue[0];
                        String value = keyValue[1];
                        parameters.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("[OkHttpClient] Unable to extract request parameters. Exception: " + e.getMessage());
        }
        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return extractContentLength(requestObject, "request");
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return extractContentLength(responseObject, "response");
    }

    private long extractContentLength(Object requestOrResponseObject, String type) {
        try {
            Method m = requestOrResponseObject.getClass().getMethod("body");
            Object bodyObj = m.invoke(requestOrResponseObject);
            // A null body means no size, reported as -1 like a failed lookup.
            if (bodyObj == null) return -1;
            m = bodyObj.getClass().getMethod("contentLength");
            m.setAccessible(true);
            // contentLength's value is returned unchanged, so whatever the body reports, including
            // -1, passes through.
            return (long) m.invoke(bodyObj);
        } catch (Exception e) {
            JavaAgent.logger.warn("[OkHttpClient] Unable to extract " + type + " content length. Exception: " + e.getMessage());
            return -1;
        }
    }
}

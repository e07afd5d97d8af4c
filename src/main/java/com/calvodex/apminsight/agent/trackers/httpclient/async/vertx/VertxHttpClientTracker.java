/*
 * Builds an async HTTP client tracker for a Vert.x request from the intercepted call's arguments,
 * reading each value by position and through reflection. The constructor takes the callback key
 * from the "traceparent" request header and caches the HTTP method and an absolute URL, which the
 * URL, method and query-parameter getters return later. The response-side methods call methods on
 * whatever object is passed in, log any failure and fall back to -1, null or the inherited
 * statusCode. The header and parameter extractors return null rather than an empty map.
 */
package com.calvodex.apminsight.agent.trackers.httpclient.async.vertx;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AbstractAsyncHttpClientTracker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class VertxHttpClientTracker extends AbstractAsyncHttpClientTracker {

    /**
     * Argument positions are fixed: 0 method, 2 host, 3 port, 4 secure flag, 5 URI or URL, 6
     * headers object with get(String). Any exception, including a missing traceparent header,
     * lands in the catch below, so every field after the failing step keeps its default.
     */
    public VertxHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        try {
            // The trace id from the "traceparent" request header is used as the callback key
            reqHeaders = args[6];
            Method m = reqHeaders.getClass().getMethod("get", String.class);
            m.setAccessible(true);
            String traceparent = (String) m.invoke(reqHeaders, "traceparent");
            // The third dash-separated field becomes the callback key; a header value with fewer
            // than three fields throws ArrayIndexOutOfBounds and is caught below.
            JavaAgent.logger.debug("[VertxHttpClientTracker] Callback for " + pointcutProperties.getSignature() + ":" + traceparent.split("-")[2]);
            setCallbackObj(traceparent.split("-")[2]);
            // Setting other properties
            method = args[0].toString();
            httpUrl = (String)args[5];
            
            if (!httpUrl.startsWith("http")) {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(Boolean.parseBoolean(args[4].toString()) ? "https://" : "http://");
                urlBuilder.append((String) args[2]);
                if(((Integer)args[3]) != -1 ) {
                    urlBuilder.append(":").append(Integer.toString(((Integer)args[3])));
                }
                
                // Without this a URI such as "v1/items" would be glued straight onto the host as
                // "hostv1/items".
                httpUrl = httpUrl.startsWith("/") ? httpUrl : "/" + httpUrl;
                urlBuilder.append(httpUrl);
                httpUrl = urlBuilder.toString();
        
            }

            isLeafTracker = false;

        } catch (Throwable th) {
            JavaAgent.logger.warn("[VertxHttpClient] Unable to set callback. Exception: " + th.getMessage());
        } 
    }

    private Object reqHeaders;  // Multimap headers obj

    @Override
    public String getRequestUrl(Object requestObject) {
        return httpUrl;
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        return method;
    }

    /**
     * Reads statusCode() from the response; if that fails, the inherited statusCode field is
     * returned unchanged.
     */
    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("statusCode");
            m.setAccessible(true);
            return (int)m.invoke(respObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[vertxHttpclient] Problem getting status code. Exception: "+th.getLocalizedMessage());
        }
        return statusCode;
    }

    /**
     * Does nothing, so this tracker adds no header to Vert.x requests.
     */
    @Override
    public void setDTHeaderInRequest(Object multimapHeader) {
        // NA
    }

    /**
     * Returns the response's "X-Site24x7-DT-Data" header through getHeader(String), or null when
     * the call fails.
     */
    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getHeader", String.class);
            m.setAccessible(true);
            return (String) m.invoke(respObj, "X-Site24x7-DT-Data");
        } catch(Throwable th) {
            JavaAgent.logger.warn("Unable to extract DT header from response. Exception: " + th.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, Pattern excludePattern) {
        return extractHeaders(requestObject, excludePattern, "request");
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, Pattern excludePattern) {
        return extractHeaders(responseObject, excludePattern, "response");
    }

    /**
     * Calls headers() and then entries() on the result, so repeated names become several values,
     * e.g. Accept=a and Accept=b give {Accept:[a,b]}. A name is dropped only when the whole name
     * matches excludePattern. A null pattern throws on the first entry, and the result is then
     * null.
     */
    private Map<String, List<String>> extractHeaders(Object headerObject, Pattern excludePattern, String objectType) {
        Map<String, List<String>> headers = new HashMap<>();
        try {
            Method m = headerObject.getClass().getMethod("headers");
            Object headersObj = m.invoke(headerObject);
            if (headersObj != null) {
                m = headersObj.getClass().getMethod("entries");
                List<Map.Entry<String, String>> entries = (List<Map.Entry<String, String>>) m.invoke(headersObj);
    
                for (Map.Entry<String, String> entry : entries) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!excludePattern.matcher(key).matches()) {
                        headers.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[VertxHttpClient] Unable to extract " + objectType + " headers. " + th.getMessage());
        }
        return headers.isEmpty() ? null : headers;
    }

    /**
     * Ignores requestObject and parses the query of the cached httpUrl: "?a=1&b&a=2" gives
     * {a:[1,2]}, and "b" is skipped because it has no '='. Values are not URL-decoded.
     */
    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            String url = httpUrl;
            if (url != null && url.contains("?")) {
                String query = url.substring(url.indexOf('?') + 1);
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
        } catch (Throwable th) {
            JavaAgent.logger.warn("[VertxHttpClient] Exception while extracting request parameters. " + th.getMessage());
        }
        return parameters.isEmpty() ? null : parameters;
    }

    /**
     * Parses the request's Content-Length header; a missing headers object, a missing header or a
     * non-numeric value all give -1.
     */
    @Override
    public long getRequestSize(Object requestObject) {
        try {
            Method m = requestObject.getClass().getMethod("headers");
            Object headersObj = m.invoke(requestObject);
            if (headersObj == null) {
                return -1;
            }
            m = headersObj.getClass().getMethod("get", String.class);
            Object contentLength = m.invoke(headersObj, "Content-Length");
            if (contentLength == null) {
               return -1;
            }
            return Long.parseLong(contentLength.toString());
        } catch (Throwable th) {
            JavaAgent.logger.warn("[VertxHttpClient] Exception while extracting request size. " + th.getMessage());
        }
        return -1;
    }

    /**
     * Reads Content-Length from the response's getHeader(String); a missing or non-numeric value
     * gives -1.
     */
    @Override
    public long getResponseSize(Object responseObject) {
        try {
            Method m = responseObject.getClass().getMethod("getHeader", String.class);
            Object contentLength = m.invoke(responseObject, "Content-Length");
            if (contentLength == null) {
               return -1;
            }
            return Long.parseLong(contentLength.toString());
        } catch (Throwable th) {
            JavaAgent.logger.warn("[VertxHttpClient] Exception while extracting response size. " + th.getMessage());
        }
        return -1;
    }

    
}

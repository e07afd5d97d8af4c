/*
 * Records an outgoing HTTP call from a request object exposing getURI, getMethod, getHeaders and
 * getContent, each read by reflection. The constructor fills url and method from the intercepted
 * request itself, and quit adds nothing beyond the superclass. One header extraction serves both
 * request and response header maps, and response size is parsed from its content-length entry.
 * Lookup failures fall back to the stored field value, -1 or null instead of propagating.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class JettyHttpClientTracker extends AbstractHttpClientTracker {

    public JettyHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        // thiz is the request here, so the same getters later serve getRequestParameters as well.
        httpUrl = getRequestUrl(thiz); // Get URL directly from request object
        method = getHttpMethod(thiz); // Get HTTP method directly
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            // getMethod finds only public methods. On failure the stored httpUrl is returned,
            // which during the constructor is the value the superclass left.
            Method m = requestObject.getClass().getMethod("getURI");
            return m.invoke(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN,"[JettyClientTracker] Error retrieving uri from Jetty Client. Exception: " + th.getMessage());
        }
        return httpUrl;
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Method m = requestObject.getClass().getMethod("getMethod");
            return m.invoke(requestObject).toString();
        } catch (Throwable e) {
            return method;
        }
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getStatus");
            // The boxed result is unboxed to int; a null or non-Integer result throws and falls
            // back to the stored statusCode.
            return (int) m.invoke(respObj);
        } catch (Throwable e) {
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
       return extractHeaders(requestObject, excludePattern, "request");
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, Pattern excludePattern) {
        return extractHeaders(responseObject, excludePattern, "response");
    }

    /**
     * Returns null, not an empty map, when nothing is collected or any step fails; objType only
     * labels the log message.
     */
    private Map<String, List<String>> extractHeaders(Object requestOrResponseObject, Pattern excludePattern, String objType) {
        Map<String, List<String>> headers = new HashMap<>();
        try{
            Method m = requestOrResponseObject.getClass().getMethod("getHeaders");
            Object headersObj = m.invoke(requestOrResponseObject);

            if (headersObj != null) {
                Method getFieldNamesMethod = headersObj.getClass().getMethod("getFieldNames");
                Method getValuesMethod = headersObj.getClass().getMethod("getValues", String.class);

                // Field names may arrive as an Enumeration or an Iterable; an Enumeration is
                // copied into a list first, and any other type yields no headers.
                Object fieldNamesIterator = getFieldNamesMethod.invoke(headersObj);
                if (fieldNamesIterator instanceof Enumeration) {
                    fieldNamesIterator = Collections.list((Enumeration<?>) fieldNamesIterator);
                }
                if (fieldNamesIterator instanceof Iterable) {
                    for (Object fieldName : (Iterable<?>) fieldNamesIterator) {
                        String name = fieldName.toString();
                        if (excludePattern != null && excludePattern.matcher(name).matches()) {
                            continue;
                        }

                        // Names whose values are neither a List nor an Enumeration, or are empty, are skipped.
                        // Each value list is copied.
                        Object valuesObj = getValuesMethod.invoke(headersObj, name);
                        if (valuesObj instanceof Enumeration) {
                            valuesObj = Collections.list((Enumeration<?>) valuesObj);
                        }
                        if (valuesObj instanceof List) {
                            List<String> values = (List<String>) valuesObj;
                            if (!values.isEmpty()) {
                                headers.put(name, new ArrayList<>(values));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("[JettyHttpClient] Unable to extract " + objType + " headers. Exception: " + e.getMessage());
        }
        return headers.isEmpty() ? null : headers;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
       Map<String, List<String>> parameters = new HashMap<>();
        try {
            // The url is re-read from requestObject rather than taken from the stored httpUrl,
            // which it falls back to on failure. Parsing then keeps only pairs with '=', e.g.
            // "a=1&b" gives {a=[1]}.
            String url = getRequestUrl(requestObject);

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
        } catch (Exception e) {
           JavaAgent.logger.warn("[JettyHttpClient] Unable to extract request parameters. Exception: " + e.getMessage());
        }
        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        try {
            // getContent gives the body provider, and a null provider means no body and -1.
            // getLength's result is cast to long, so a non-Long result throws and also gives -1.
            Method m = requestObject.getClass().getMethod("getContent");
            Object contentProvider = m.invoke(requestObject);
            if (contentProvider == null){
                return -1;
            }
            m = contentProvider.getClass().getMethod("getLength");
            Object length = m.invoke(contentProvider);
            return (long) length;
        } catch (Exception e) {
            JavaAgent.logger.warn("[JettyHttpClient] Unable to extract request size. Exception: " + e.getMessage());
        }
        return -1;
    }

    @Override
    public long getResponseSize(Object responseObject) {
      try {
            // A null pattern keeps every header, so content-length cannot be excluded before the
            // size is read.
            Map<String, List<String>> headers = extractHeaders(responseObject, null, "response");
            // The header name "Content-Length" is matched ignoring case. Only the first value is
            // parsed. A non-number is caught and gives -1.
            if (headers != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    if ("Content-Length".equalsIgnoreCase(entry.getKey())) {
                        List<String> contentLengthValues = entry.getValue();
                        if (!contentLengthValues.isEmpty()) {
                            return Long.parseLong(contentLengthValues.get(0));
                        }
                    }
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("[JettyHttpClient] Unable to extract response size. Exception: " + e.getMessage());
        }
        return -1;
    }
}

/*
 * Records an outgoing HTTP call from a request whose string form is its url followed by its
 * method. The constructor parses url and method from that string. quit unwraps the response,
 * parses the status from the response's string form, reads the distributed-tracing value from its
 * headers, then drops the response reference. Header lookups go through headers() and map() by
 * reflection. Each lookup failure is logged and turned into an empty, null or fallback value
 * rather than thrown.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public class JavaHttpClientTracker extends AbstractHttpClientTracker {
    /**
     * Response held only during quit; it is cleared at the end of quit so the tracker does not
     * keep the response alive afterwards.
     */
    private Object respObj;
    /**
     * Set from the first content-length response header that extractHeaders meets; -1 means not
     * yet found.
     */
    private long respSize = -1;

    public JavaHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        try {
            // The request's string form holds the url followed by the method, separated by a space
            String[] urlParts = args[0].toString().split(" ");
            // Fewer than two tokens, e.g. a string with no space, leaves httpUrl and method as the
            // superclass set them.
            if (urlParts.length >= 2) {
                httpUrl = urlParts[0];
                method = urlParts[1];
            } else {
                JavaAgent.logger.warn("[JavaHttpClientTracker] Unable to parse request URL and method from req object of class " + pointcutProperties.getInterceptedClassName());
            }
        } catch (Throwable th) {
            // Any failure, such as args being empty or args[0] being null, clears the url, so
            // getRequestUrl then reports an empty string.
            httpUrl = null;
            JavaAgent.logger.warn("[JavaHttpClientTracker] Unable to construct the http url. Exception: " + th.getMessage());
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        // A null return value skips all response parsing; the trace line below is still logged
        // with whatever dtData holds.
        if (returnValue != null) {
            // For send the return value is the response itself. For any other intercepted method
            // it is a wrapper whose superclass declares a field named result holding the response;
            // if that is null, the reads below fail and are logged or fall back.
            if (pointcutProperties.getInterceptedMethodName().equals("send")) {
                respObj = returnValue;
            } else {
                try {
                    Field f = returnValue.getClass().getSuperclass().getDeclaredField("result");
                    f.setAccessible(true);
                    respObj = f.get(returnValue);
                } catch (Throwable th) {
                    JavaAgent.logger.warn("[JavaHttpClientTracker] Unable to get response object from return value. " + th.getMessage());
                }
            }
            try {
                // The status is parsed from the unwrapped respObj, not from returnValue.
                statusCode = getStatusCode(respObj);
            } catch (Throwable th) {
                JavaAgent.logger.warn("[JavaHttpClientTracker] Unable to parse status code from response. " + th.getMessage());
            }
            // getDTHeaderFromResponse returns the current dtData when the header is missing or the
            // read fails, so an earlier value is kept.
            dtData = getDTHeaderFromResponse(respObj);
        }
        JavaAgent.logger.trace("[DistributedTracing] Incoming response, url " + httpUrl + " DT-DATA:" + dtData);
        respObj = null;
    }

    @Override
    public String getRequestUrl(Object urlParts) {
        return httpUrl == null ? "" : httpUrl;
    }

    @Override
    public String getHttpMethod(Object urlParts) {
        return method == null ? "" : method;
    }

    @Override
    public int getStatusCode(Object respObj) {
        // Takes the third space-separated token of the response's string form, e.g. "a b 200"
        // gives 200; fewer tokens or a non-number throws, which quit catches.
        return Integer.parseInt(respObj.toString().split(" ")[2]);
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {

    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            // headers() and then firstValue(name) are called reflectively; an empty Optional or
            // any failure returns the current dtData instead of null.
            Method m = respObj.getClass().getMethod("headers");
            m.setAccessible(true);
            Object allheaders = m.invoke(respObj);
            m = allheaders.getClass().getMethod("firstValue", String.class);
            m.setAccessible(true);
            Optional<String> header = (Optional<String>) m.invoke(allheaders,"X-Site24x7-DT-Data");
            if (header.isPresent()){
                return header.get();
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[JavaHttpClientTracker] Exception while reading response header. " + th.getMessage());
        }
        return dtData;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, Pattern excludePattern) {
        return extractHeaders(requestObject, true, excludePattern);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, Pattern excludePattern) {
        return extractHeaders(responseObject, false, excludePattern);
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            // Parses the query of the stored url, not of requestObject. "?a=1&a=2&b" gives {a=[1,
            // 2]}, and b is dropped for lacking '='. "x=1=2" keeps the value "1=2" because split
            // is limited to two parts. Values are not decoded.
            if (httpUrl != null && httpUrl.contains("?")) {
                String query = httpUrl.substring(httpUrl.indexOf('?') + 1);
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
            JavaAgent.logger.warn("[JavaHttpClientTracker] Exception while extracting request parameters. " + th.getMessage());
        }
        // Null, not an empty map, signals that no parameters were found.
        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return extractContentSize(requestObject, true);
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return extractContentSize(responseObject, false);
    }

    private long extractContentSize(Object entityObject, boolean isRequest) {
        return -1;
    }

    /**
     * Reads headers() then map() reflectively and copies each value list; returns null when no
     * header survives or any step fails.
     */
    private Map<String, List<String>> extractHeaders(Object httpObject, boolean isRequest, Pattern excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();
        try {
                Method m = httpObject.getClass().getMethod("headers");
                m.setAccessible(true);
                Object httpHeaders = m.invoke(httpObject);

                if (httpHeaders != null) {
                    Method mapMethod = httpHeaders.getClass().getMethod("map");
                    mapMethod.setAccessible(true);
                    Map<String, List<String>> headerMap = (Map<String, List<String>>) mapMethod.invoke(httpHeaders);

                    if (headerMap != null) {
                        for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
                            String name = entry.getKey();

                            // Only the first content-length seen on a response sets respSize. The
                            // check runs before exclusion, so an excluded header still gives the
                            // size. The name must match the lower-case form exactly.
                            if (!isRequest && respSize < 0 && name.equals("content-length")) {
                                try {
                                    respSize = Long.parseLong(entry.getValue().get(0));
                                } catch (NumberFormatException e) {
                                    JavaAgent.logger.warn("[JavaHttpClientTracker] Unable to parse Content-Length header value: " + entry.getValue().get(0));

                                }
                            }

                            if (excludePattern != null && excludePattern.matcher(name).matches()) {
                                continue;
                            }
                            headers.put(name, new ArrayList<>(entry.getValue()));
                        }
                    }
                }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[JavaHttpClientTracker] Exception while extracting " +
                    (isRequest ? "request" : "response") + " headers. " + th.getMessage());
        }
        return headers.isEmpty() ? null : headers;
    }
}

package com.calvodex.apminsight.agent.trackers.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.HttpClientPointcutProperties;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class is responsible for tracking the Spring Reactive WebClient's ExchangeFunction's
 * exchange method.
 * It collects details such as the request URL and HTTP method and captures additional
 * response details, like status codes and distributed tracing headers, when available.
 */
public class SpringReactiveExchangeFunctionTracker extends AbstractAsyncHttpClientTracker {

    /**
     * Constructor for SpringReactiveExchangeFunctionTracker.
     *
     * @param pointcutProperties The pointcut properties that describe the execution of the exchange function.
     * @param thiz               The instance of the ExchangeFunction being tracked.
     * @param args               The arguments passed to the exchange method, typically containing the ClientRequest.
     */
    public SpringReactiveExchangeFunctionTracker(HttpClientPointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        // Read directly from the request's fields. If they cannot be read, the getters return the
        // current values, which are still null at this point.
        this.httpUrl = getRequestUrl(args[0]);
        this.method = getHttpMethod(args[0]);
        // Here the request itself, not a returned value, is registered as the callback object.
        setCallbackObj(args[0]);
    }

    /**
     * Retrieves the request URL from the ClientRequest object.
     *
     * @param requestObject The ClientRequest object.
     * @return The request URL as a string.
     */
    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            // getDeclaredField only sees fields declared on the exact runtime class, not on its
            // superclasses.
            Field f = requestObject.getClass().getDeclaredField("url");
            f.setAccessible(true);
            final String requrl = f.get(requestObject).toString();
            JavaAgent.logger.debug("[SpringReactiveWebClient] Extracted request URL: " + requrl);
            return requrl;
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "SpringReactiveWebClient Request - Unable to get URL. " + th.getMessage());
            // Falls back to the current httpUrl, which is null while the constructor is still
            // running.
            return httpUrl;
        }
    }

    /**
     * Retrieves the HTTP method (GET, POST, etc.) used in the request.
     *
     * @param requestObject The ClientRequest object.
     * @return The HTTP method as a string.
     */
    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Field f = requestObject.getClass().getDeclaredField("method");
            f.setAccessible(true);
            return f.get(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "SpringReactiveWebClient Request - Unable to get httpMethod for  " + httpUrl + ":" + th.getMessage());
            return method;
        }
    }

    /**
     * Extracts the status code from the response object.
     *
     * @param respObj The response object.
     * @return The HTTP status code as an integer.
     */
    @Override
    public int getStatusCode(Object respObj) {
        try {
            final Method m = respObj.getClass().getMethod("statusCode");
            m.setAccessible(true);
            // Takes the leading number of the status value's string form, e.g. "404 NOT_FOUND"
            // gives 404. A non-numeric form is reported as 0.
            int respCode = Integer.parseInt(m.invoke(respObj).toString().split(" ")[0]);
            return respCode;
        } catch (Exception e) {
            JavaAgent.logger.warn("[ReactiveWebClient] Unable to get status code " + e.getMessage());
            return 0;
        }
    }

    /**
     * Retrieves the DT header (Distributed Tracing) from the response object.
     *
     * @param respObj The response object.
     * @return The DT header data as a string, or null if not found.
     */
    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            final Field f = respObj.getClass().getDeclaredField("headers");
            f.setAccessible(true);
            Object headersObj = f.get(respObj);
            Method m = headersObj.getClass().getMethod("header", String.class);
            m.setAccessible(true);
            @SuppressWarnings("unchecked")
            final List<String> dtHeaderValues = (List<String>) m.invoke(headersObj, "X-Site24x7-DT-Data");
            // Only the first value is used. An empty list throws and is reported as null, and an
            // empty string is treated as absent, so isDTCall stays false.
            if (StringUtils.isEmptyString(dtHeaderValues.get(0))) {
                return null;
            }
            return dtHeaderValues.get(0);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ReactiveWebClient] Exception while getting dtdata from response object. " + th.getMessage());
            return null;
        }
    }

    /**
     * Sets the DT header (Distributed Tracing) in the request object.
     * Currently, this functionality is not implemented.
     *
     * @param requestObject The ClientRequest object.
     */
    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        //Currently not implemented
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, Pattern excludePattern) {
        return extractHeaders(requestObject, "request", excludePattern);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, Pattern excludePattern) {
        return extractHeaders(responseObject, "response", excludePattern);
    }

    private Map<String, List<String>> extractHeaders(Object headerObject, String objectType, Pattern excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();
        try {
            Field f = headerObject.getClass().getDeclaredField("headers");
            f.setAccessible(true);
            Object headersObj = f.get(headerObject);

            if (headersObj != null) {
                Object entrySet = invokeOnHeaders(headersObj, "entrySet");

                Set<Map.Entry<String, List<String>>> entries = (Set<Map.Entry<String, List<String>>>) entrySet;

                for (Map.Entry<String, List<String>> entry : entries) {
                    String key = entry.getKey();
                    // Values are copied into a fresh list of their string forms, so later changes
                    // to the request's headers are not seen.
                    List<String> value = (List<String>) entry.getValue();
                    if (value != null) {
                        List<String> values = new ArrayList<>();
                        for (Object v : value) {
                            values.add(v.toString());
                        }

                        // Apply header filtering
                        if (!excludePattern.matcher(key).matches()) {
                            headers.put(key, values);
                        }
                    }
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "SpringReactiveWebClient - Unable to extract " + objectType + " headers. " + e.getMessage());
        }
        return headers.isEmpty() ? null : headers;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            // Get URL which contains query parameters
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
            JavaAgent.logger.log(Level.WARN, "SpringReactiveWebClient - Unable to extract request parameters. " + e.getMessage());
        }
        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return extractContentSize(requestObject, "request");
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return extractContentSize(responseObject, "response");
    }

    private long extractContentSize(Object contentObject, String objectType) {
        try {
            Field f = contentObject.getClass().getDeclaredField("headers");
            f.setAccessible(true);
            Object headersObj = f.get(contentObject);

            if (headersObj == null) {
                return -1;
            }

            // Size comes from the content-length reported by the headers, not from the body. A -1
            // from the headers cannot be told apart from "not found".
            Object length = invokeOnHeaders(headersObj, "getContentLength");

            if (!(length instanceof Number)) {
                return -1;
            }

            return ((Number) length).longValue();

        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "SpringReactiveWebClient - Unable to extract " + objectType + " size. " + e.getMessage());
            return -1;
        }
    }

    private static Object invokeOnHeaders(Object headersObj, String methodName) throws Exception {
        try {
            return headersObj.getClass().getMethod(methodName).invoke(headersObj);
        } catch (NoSuchMethodException e) {
            Method asHttpHeaders = headersObj.getClass().getMethod("asHttpHeaders");
            asHttpHeaders.setAccessible(true);
            Object httpHeaders = asHttpHeaders.invoke(headersObj);
            Method m = httpHeaders.getClass().getMethod(methodName);
            m.setAccessible(true);
            return m.invoke(httpHeaders);
        }
    }

    @Override
    public String getTrackerSignature() {
        if (httpUrl == null) {
            return super.getTrackerSignature();
        }
        StringBuffer signature = new StringBuffer().append("[").append("SpringReactiveWebClient").append("]").append(" ").append(super.getTrackerSignature());
        return signature.toString();
    }
}

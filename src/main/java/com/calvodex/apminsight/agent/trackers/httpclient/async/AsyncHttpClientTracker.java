package com.calvodex.apminsight.agent.trackers.httpclient.async;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tracker for AsyncHttpClient to monitor and intercept HTTP requests.
 * This tracker extends {@link AbstractAsyncHttpClientTracker} and is used to capture
 * and process HTTP requests and responses made through an AsyncHttpClient instance.
 * It is responsible for extracting HTTP method, URL, and distributed tracing (DT) headers
 * for request and response tracking.
 * <p>
 * When the tracked call returns, the returned object is registered as the callback
 * object so that the response can be captured later.
 */

public class AsyncHttpClientTracker extends AbstractAsyncHttpClientTracker {

    /**
     * Constructor for AsyncHttpClientTracker.
     *
     * @param pointcutProperties Properties associated with this pointcut configuration.
     * @param thiz               The instance of the AsyncHttpClient.
     * @param args               The arguments passed to the AsyncHttpClient method, where
     *                           the first argument is the HTTP request object.
     */
    public AsyncHttpClientTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        // The base constructor has already pulled headers, parameters and size from args[0] before
        // the URL and method below are set.
        super(pointcutProperties, thiz, args);
        try {
            // Null or empty args throw here. The catch below then clears httpUrl, so naming and
            // signatures fall back to the parent's versions.
            httpUrl = getRequestUrl(args[0]);
            method = getHttpMethod(args[0]);
            // Headers are added to the outgoing request after URL and method are read. A failure
            // inside is logged there and does not reach the catch below.
            setDTHeaderInRequest(args[0]);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[AsyncHttpClientTracker] Exception in constructor: " + th.getMessage());
            // Also clears a URL read before a later step failed, so a half-read request is never
            // named by its URL.
            httpUrl = null;
        }
    }

    /**
     * Called when the method execution completes.
     * Sets the callback object for the tracker using the response object returned
     * by the method.
     *
     * @param opcode      The opcode of the method execution.
     * @param returnValue The return value from the method.
     */
    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        // The returned object becomes the callback object through which the response is captured
        // later. A null return leaves nothing to wait on.
        if (returnValue != null) {
            setCallbackObj(returnValue);
        }
    }

    /**
     * Retrieves the request URL from the HTTP request object.
     *
     * @param requestObject The HTTP request object.
     * @return The URL of the HTTP request.
     */
    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method method = requestObject.getClass().getMethod("getUrl");
            // Resolved reflectively against the runtime class, so any request type with a public
            // no-arg getUrl works. A null result throws and is reported as null.
            return method.invoke(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[Netty AsyncHttpClientTracker] Unable to get request URL. " + th.getMessage());
            return null;
        }
    }

    /**
     * Retrieves the HTTP method used in the request.
     *
     * @param requestObject The HTTP request object.
     * @return The HTTP method (e.g., GET, POST) used in the request.
     */
    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Method method = requestObject.getClass().getMethod("getMethod");
            return method.invoke(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[Netty AsyncHttpClientTracker] Unable to get HTTP method. " + th.getMessage());
            return null;
        }
    }

    /**
     * Extracts the HTTP status code from the response object.
     *
     * @param respObj The HTTP response object.
     * @return The status code of the response (e.g., 200, 404), or 0 if an exception occurs.
     */
    @Override
    public int getStatusCode(Object respObj) {
        try {
            final Method m = respObj.getClass().getMethod("getStatusCode");
            // The reflective result must be an Integer. Anything else fails the cast and is
            // reported as 0, i.e. no status.
            return (Integer) m.invoke(respObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[Netty AsyncHttpClientTracker] Exception while extracting status code. " + th.getMessage());
            return 0;
        }
    }

    /**
     * Extracts the distributed tracing (DT) headers from the response object.
     *
     * @param respObj The HTTP response object.
     * @return The DT headers in JSON format as a string, or null if an exception occurs.
     */
    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            final Method m = respObj.getClass().getMethod("getHeader", CharSequence.class);
            // Returns the single value of the DT header, or null when the response does not carry
            // it.
            return (String) m.invoke(respObj, "X-Site24x7-DT-Data");
        } catch (Throwable th) {
            JavaAgent.logger.warn("[Netty AsyncHttpClientTracker] Exception while extracting DT header from response. " + th.getMessage());
            return null;
        }
    }

    /**
     * Sets the distributed tracing headers in the HTTP request.
     *
     * @param requestObj The HTTP request object to which headers are added.
     */
    @Override
    public void setDTHeaderInRequest(Object requestObj) {
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // Headers are only injected when distributed tracing is enabled for the current
            // sequence.
            if (seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                Method m = requestObj.getClass().getMethod("getHeaders");
                Object headers = m.invoke(requestObj);
                m = headers.getClass().getMethod("add", String.class, Object.class);
                // add(String, Object) is looked up on the runtime class of the headers object and
                // used for both headers.
                m.invoke(headers, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                // W3C traceparent layout: version "00", this trace's id, this tracker's span id,
                // flags "01" (sampled), e.g. "00-<traceId>-<spanId>-01".
                String id = "00" + "-" + seqSpace.getRootTracker().getTraceID() + "-" + spanID + "-" + "01";
                m.invoke(headers, "traceparent", id);
                JavaAgent.logger.trace("[Netty AsyncHttpClientTracker] DT Header successfully added");
            }
        } catch (Throwable th) {
            // On failure the request goes out without tracing headers; the call itself is not
            // affected.
            JavaAgent.logger.warn("[Netty AsyncHttpClientTracker] Unable to set DT header, {}", th.getMessage());
        }
    }

    /**
     * Retrieves the HTTP response headers from the response object.
     *
     * @param responseObject The response object.
     * @param excludePattern Pattern to exclude certain headers from being captured.
     * @return The captured headers, or null if none were captured.
     */
    @Override
    public Map<String, List<String>> getResponseHeaders(Object responseObject, Pattern excludePattern) {
        return extractHeaders(responseObject, "response", excludePattern);
    }

    @Override
    public Map<String, List<String>> getRequestHeaders(Object requestObject, Pattern excludePattern) {
        return extractHeaders(requestObject, "request", excludePattern);
    }

    private Map<String, List<String>> extractHeaders(Object headerObject, String objectType, Pattern excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();
        try {
            Method m = headerObject.getClass().getMethod("getHeaders");
            Object headersObj = m.invoke(headerObject);

            if (headersObj != null) {
                m = headersObj.getClass().getMethod("entries");
                Object entrySet = m.invoke(headersObj);

                // Repeated header names are merged into one list in arrival order.
                for (Object entry : (Iterable<?>) entrySet) {
                    Map.Entry<String, String> headerEntry = (Map.Entry<String, String>) entry;
                    String key = headerEntry.getKey();
                    String value = headerEntry.getValue();

                    // The whole header name must match the exclude pattern for the header to be
                    // dropped. A null pattern throws, and the method returns what was collected so
                    // far, or null.
                    if (!excludePattern.matcher(key).matches()) {
                        headers.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[AsyncHttpClient] Unable to extract " + objectType + " headers. " + th.getMessage());
        }
        return headers.isEmpty() ? null : headers;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            // Try to get URL with parameters
            String url = getRequestUrl(requestObject);
            if (url != null && url.contains("?")) {
                // Everything after the first '?' is parsed. For "a=1&b=&c" this gives a:[1] and
                // b:[""]. "c" has no '=' and is dropped, and values are not URL-decoded.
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
            JavaAgent.logger.warn("[Netty AsyncHttpClientTracker] Exception while extracting request parameters. " + th.getMessage());
        }
        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        try {
            // A request with no byte[] body (null, or a body of another type) reports -1, meaning
            // size unknown.
            Method m = requestObject.getClass().getMethod("getByteData");
            Object byteData = m.invoke(requestObject);

            if (!(byteData instanceof byte[])) {
                return -1;
            }

            return ((byte[]) byteData).length;
        } catch (Throwable th) {
            JavaAgent.logger.warn("[Netty AsyncHttpClientTracker] Exception while extracting request size. " + th.getMessage());
            return -1;
        }
    }

    @Override
    public long getResponseSize(Object responseObject) {
        try {
            // Try to get response body as bytes
            Method m = responseObject.getClass().getMethod("getResponseBodyAsBytes");
            Object responseBodyBytes = m.invoke(responseObject);

            if (!(responseBodyBytes instanceof byte[])) {
                return -1;
            }

            return ((byte[]) responseBodyBytes).length;
        } catch (Throwable th) {
            JavaAgent.logger.warn("[AsyncHttpClient] Exception while extracting response size. " + th.getMessage());
            return -1;
        }
    }
}

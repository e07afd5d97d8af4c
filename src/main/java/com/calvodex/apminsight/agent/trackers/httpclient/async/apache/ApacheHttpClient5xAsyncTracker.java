/*
 * Records an outgoing asynchronous HTTP call made through a client whose request exposes getUri,
 * getMethod and addHeader and whose response exposes getCode, getFirstHeader and getHeaders. All
 * of these are reached by reflection on the runtime class. The constructor reads the URL and
 * method from the first request argument into inherited fields, then adds the distributed-tracing
 * id header when tracing is enabled. quit later hands the intercepted method's return value to
 * setCallbackObj. Each getter falls back on the current value of its inherited field when
 * reflection fails, the header and parameter extractors return null instead of an empty map, and
 * both sizes are always -1.
 */
package com.calvodex.apminsight.agent.trackers.httpclient.async.apache;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.httpclient.async.AbstractAsyncHttpClientTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tracks and captures data related to asynchronous HTTP client 5.x requests.
 * <p>
 * The tracker processes the beginning and termination of asynchronous HTTP
 * calls, extracting information such as the request URL, HTTP method, status
 * code, and headers.
 * </p>
 * 
 */
public class ApacheHttpClient5xAsyncTracker extends AbstractAsyncHttpClientTracker {

    /**
     * The whole argument array goes to the superclass, but only index 0 is read here. The URL is
     * read before the header is added so that the trace log inside setDTHeaderInRequest can print
     * it.
     */
    public ApacheHttpClient5xAsyncTracker(PointcutProperties pointcutData, Object thiz, Object futureCallBackObject, Object[] reqObjectArray) {
        super(pointcutData, thiz, reqObjectArray);
        Object reqObject = null;
        try {
            reqObject = reqObjectArray[0];
            if(reqObject != null){
                // If reflection fails, getRequestUrl returns whatever httpUrl holds at this point,
                // so the field keeps its superclass-set value.
                httpUrl = getRequestUrl(reqObject);
                method = getHttpMethod(reqObject);
                setDTHeaderInRequest(reqObject);
            }
        } catch (Throwable th) {
            // Any failure, including an empty array, leaves httpUrl null, but method stays set if
            // the failure happened after it was read.
            httpUrl = null;
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Unable to construct the http url. Exception: " + th.getMessage());
        } finally {
            reqObject = null;
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        // The superclass handling runs first; only after it is the return value stored as the
        // callback object.
        super.quit(opcode, returnValue);
        setCallbackObj(returnValue);
    }

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method getURI = requestObject.getClass().getMethod("getUri");
            getURI.setAccessible(true);
            // A null result from getUri makes toString throw, and the catch then returns httpUrl.
            return getURI.invoke(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ApacheHttpClient5xAsyncTracker] Unable to get request URL. " + th.getMessage());
            return httpUrl;
        }
    }

    @Override
    public String getHttpMethod(Object requestObject) {
        try {
            Method m = requestObject.getClass().getMethod("getMethod");
            m.setAccessible(true);
            return m.invoke(requestObject).toString();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Unable to get request method. " + th);
            return method;
        }
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getCode");
            m.setAccessible(true);
            // The cast unboxes an Integer, so a null or non-Integer result throws and the catch
            // returns statusCode.
            return (int) m.invoke(respObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Unable to get status code. " + th.getMessage());
            return statusCode;
        }
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            if (seqSpace.getConfig() != null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                // getMethod needs the exact parameter types (String, Object), so a class that only
                // has addHeader(String, String) throws NoSuchMethodException, which is logged.
                // Only Exception is caught, so Errors propagate to the caller.
                Method m = requestObject.getClass().getMethod("addHeader", new Class[] {String.class,Object.class});
                m.invoke(requestObject,"X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                JavaAgent.logger.trace("[ApacheHttpClient5xAsyncTracker - DistributedTracing] Outgoing request id added to header " + httpUrl);
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN,"[ApacheHttpClient5xAsyncTracker] Unable to set DT header in request. Exception: "+e.getMessage());
        }
    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getFirstHeader", new Class[] {String.class });
            m.setAccessible(true);
            Object header = m.invoke(respObj,"X-Site24x7-DT-Data");
            // When the header is absent, or any lookup fails, the method falls through to return
            // dtData unchanged.
            if (header != null) {
                m = header.getClass().getMethod("getValue");
                return (String) m.invoke(header);
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Exception while reading response header. " + th.getMessage());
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
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Exception while extracting request parameters. " + th.getMessage());
        }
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
        // Not supported for HttpAsyncClient
        return -1;
    }

    /**
     * Only headers whose whole name matches excludePattern are skipped, because matches() is used
     * rather than find(). For example, "(?i)authorization" drops "Authorization" but keeps
     * "X-Authorization". Repeated names collect every value in order. If an exception occurs
     * partway through, for instance from a null pattern, the headers gathered before it are still
     * returned.
     */
    private Map<String, List<String>> extractHeaders(Object headerObject, boolean isRequest, Pattern excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();
        try {
            Class<?> clz = headerObject.getClass();
            Object[] headerArray = null;
            Method m = clz.getMethod("getHeaders");
            m.setAccessible(true);
            headerArray = (Object[]) m.invoke(headerObject);
            if (headerArray != null) {
                for (Object headerObj : headerArray) {
                    Method getNameMethod = headerObj.getClass().getMethod("getName");
                    Method getValueMethod = headerObj.getClass().getMethod("getValue");
                    getNameMethod.setAccessible(true);
                    getValueMethod.setAccessible(true);
                    String name = (String) getNameMethod.invoke(headerObj);
                    String value = (String) getValueMethod.invoke(headerObj);
                    if (!excludePattern.matcher(name).matches()) {
                        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xAsyncTracker] Exception while extracting " + (isRequest ? "request" : "response") + " headers. " + th.getMessage());
        }
        // An empty map is turned into null, the same convention the parameter extractor uses.
        return headers.isEmpty() ? null : headers;
    }
}

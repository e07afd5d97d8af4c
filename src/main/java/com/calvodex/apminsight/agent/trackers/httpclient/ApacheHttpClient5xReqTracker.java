/*
 * Tracks a client execute call whose second argument is the request, reading request and response
 * objects only by reflection through methods such as getUri, getMethod, getHeaders, getEntity and
 * getCode. Only the request reaches the parent constructor, which pulls headers, query parameters
 * and body size through the getters here. The constructor then sets the URL and method and adds
 * tracing headers when tracing is enabled. quit hands the response to the parent for status,
 * headers and size, then reads the tracing response header into dtData. Each reflective read
 * catches its own failure, logs it and returns the field's current value, -1 or null.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ApacheHttpClient5xReqTracker extends AbstractHttpClientTracker{
 
    /**
     * Holds the response only during quit and is cleared afterwards, so the tracker keeps no
     * reference to it.
     */
    private Object respObj;
    public ApacheHttpClient5xReqTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        // Only args[1], the request, is passed to the parent, so request data is taken from it.
        // args must hold at least two elements, since this line runs outside the try.
        super(pointcutProperties, thiz, new Object[]{args[1]});

        try {
            // A non-null args[0] is used through its toString; otherwise the URL comes from the
            // request. Any throwable reaching the catch sets httpUrl to null, so naming and
            // signatures fall back to the parent's.
            this.httpUrl = args[0] != null ? args[0].toString() : getRequestUrl(args[1]);
            this.method = getHttpMethod(args[1]);
            setDTHeaderInRequest(args[1]);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xTracker] Exception in constructor: "+th.getMessage());
            this.httpUrl = null;
        }
    }

    @Override
	public void quit(int opcode,Object returnValue) {
		// The parent reads status, response headers and size first, then the tracing header is
		// read. For a null return value the reflective lookup throws inside
		// getDTHeaderFromResponse, and dtData stays as it was.
		super.quit(opcode,returnValue);
        this.respObj = returnValue;
        this.dtData = getDTHeaderFromResponse(respObj);
        JavaAgent.logger.trace("[ApacheHttpClient5xTracker - DistributedTracing] Incoming response, url " + httpUrl + " DT-DATA:" + dtData);
        respObj = null;
	}

    @Override
    public String getRequestUrl(Object requestObject) {
        try {
            Method getURI = requestObject.getClass().getMethod("getUri");
            // Concatenating with an empty string turns a null URI into the text "null" rather than
            // null. On failure httpUrl is returned, which is still null when this runs from the
            // parent constructor via getRequestParameters.
            getURI.setAccessible(true);
            return getURI.invoke(requestObject)+"";
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN,"[ApacheHttpClient5xTracker] Unable to get request URL. "+th.getMessage());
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
            JavaAgent.logger.warn("[ApacheHttpClient5xTracker] Unable to get request type. "+th);
            return method;
        }
    }

    @Override
    public int getStatusCode(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getCode");
            m.setAccessible(true);
            // The result is unboxed. If getCode is missing or returns null, the catch keeps the
            // current statusCode, which is 0 if nothing was read.
            return (Integer) m.invoke(respObj);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xTracker] Unable to get status code. "+th.getMessage());
            return statusCode;
        }
    }

    @Override
    public void setDTHeaderInRequest(Object requestObject) {
        try{
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // Headers are added only when a config is present and distributed tracing is on. One
            // addHeader(String, Object) method adds both headers, so if the second call fails the
            // first stays on the request.
            if(seqSpace.getConfig() !=null && seqSpace.getConfig().isDistributedTracingEnabled()) {
                Method m = requestObject.getClass().getMethod("addHeader", String.class, Object.class);
                m.setAccessible(true);
                m.invoke(requestObject, "X-Site24x7-Id", JavaAgent.getInstance().agentConfig.getDistributedTracingId());
                
                // Follows the W3C traceparent layout: version 00, the root tracker's trace ID,
                // this tracker's spanID and flag 01 for sampled.
                String id = "00-"+seqSpace.getRootTracker().getTraceID()+"-"+spanID+"-01";
                m.invoke(requestObject, "traceparent", id);
                JavaAgent.logger.trace("[ApacheHttpClient5xTracker - DistributedTracing] Outgoing request id added to header "+httpUrl);	
            }  
        }catch(Exception e) {
            JavaAgent.logger.log(Level.WARN,"[ApacheHttpClient5xTracker] Unable to set DT header in request. Exception: "+e.getMessage());
        }
    }

    @Override
    public String getDTHeaderFromResponse(Object respObj) {
        try {
            Method m = respObj.getClass().getMethod("getFirstHeader", String.class);
            m.setAccessible(true);
            // getFirstHeader yields only the first of several headers with this name. Without one,
            // the current dtData is returned unchanged.
            Object header = m.invoke(respObj, "X-Site24x7-DT-Data");

            if(header != null) {
                // Get the value using getValue method
                m = header.getClass().getMethod("getValue");
                return (String) m.invoke(header);
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xTracker] Exception while reading response header. "+th.getMessage());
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
            // Splits the text after the first '?' on '&', then each pair on its first '='. For
            // a=1&a=2&b=x=y&c the result is a:[1,2], b:[x=y]; c has no '=' and is dropped. Values
            // stay undecoded, and an empty map is returned as null.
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
            JavaAgent.logger.warn("[ApacheHttpClient] Exception while extracting request parameters. "+th.getMessage());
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
        try {
            Method m = entityObject.getClass().getMethod("getEntity");
            m.setAccessible(true);
            Object entityObj = m.invoke(entityObject);

            // No entity means no body, reported as -1 so it is left out of the metrics. Otherwise
            // whatever getContentLength returns is kept as is.
            if(entityObj == null) {
                return -1;
            }

            m = entityObj.getClass().getMethod("getContentLength");
            m.setAccessible(true);
            return (Long) m.invoke(entityObj);
        } catch(Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient] Exception while extracting "+(isRequest ? "request" : "response" )+" size. "+th.getMessage());
            return -1;
        }
    }


    private Map<String, List<String>> extractHeaders(Object headerObject, boolean isRequest, Pattern excludePattern) {
        Map<String, List<String>> headers = new HashMap<>();

        try {
            Class<?> clz = headerObject.getClass();

            String methodName = "getHeaders";
            Method m = clz.getMethod(methodName);
            m.setAccessible(true);

            // getHeaders() with no arguments returns the headers in order, and values for a
            // repeated name collect into one list in that order. Names are case-sensitive map
            // keys, and a name that fully matches excludePattern is skipped.
            Object[] headerArray = (Object[]) m.invoke(headerObject);
            if (headerArray != null) {
                for (Object headerObj : headerArray) {
                    Method getNameMethod = headerObj.getClass().getMethod("getName");
                    Method getValueMethod = headerObj.getClass().getMethod("getValue");
                    getNameMethod.setAccessible(true);
                    getValueMethod.setAccessible(true);

                    String name = (String) getNameMethod.invoke(headerObj);
                    String value = (String) getValueMethod.invoke(headerObj);

                    if(!excludePattern.matcher(name).matches()) {
                        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                    }
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ApacheHttpClient5xReqTracker] Exception while extracting "+ (isRequest ? "request" : "response")+" headers. "+th.getMessage());
        }

        // Headers gathered before a failure are still returned. An empty map becomes null,
        // matching the null checks in buildHttpClientData.
        return headers.isEmpty() ? null : headers;
    }
}

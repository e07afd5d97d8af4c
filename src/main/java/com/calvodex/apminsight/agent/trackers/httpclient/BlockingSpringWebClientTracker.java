/*
 * Records a blocking call made through a Spring web client. The constructor reads the URL and HTTP
 * method from the private uri and httpMethod fields of a separate spec object. Status, headers and
 * size come from the response or entity objects passed in later. Headers and size are both read
 * through getHeaders, and tracing headers are neither added nor read.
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
import java.util.regex.Pattern;

public class BlockingSpringWebClientTracker extends AbstractHttpClientTracker{

    public BlockingSpringWebClientTracker(PointcutProperties pointcutProperties, Object thisObj, Object[] args,Object requestBodyUriSpecObj) {
        super(pointcutProperties, thisObj, args);
        // With no spec object, httpUrl and method keep whatever the base constructor gave them.
        if(requestBodyUriSpecObj!=null) {
            httpUrl = getRequestUrl(requestBodyUriSpecObj);
            method = getHttpMethod(requestBodyUriSpecObj);
        }
    }

    public void quit(int opcode,Object returnValue){
        super.quit(opcode,returnValue);
    }

    @Override
    public int getStatusCode(Object obj) {
        Class<?> clazz= obj.getClass();
        try {
            // A ResponseEntity gives getStatusCodeValue. Any class whose simple name contains
            // ClientResponse gives rawStatusCode. Other types and reflection failures give 0.
            if (clazz.getSimpleName().equals("ResponseEntity")) {
                return (Integer) clazz.getMethod("getStatusCodeValue").invoke(obj);
            }
            if (clazz.getSimpleName().contains("ClientResponse")) {
                Method rawStatusCodeMethod=clazz.getMethod("rawStatusCode");
                rawStatusCodeMethod.setAccessible(true);

                return (Integer) rawStatusCodeMethod.invoke(obj);
            }
        }
        catch(Exception e){

        }
        return 0;
    }

    public String getRequestUrl(Object obj){
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses, so
            // the uri field must be declared there; otherwise null is returned.
            Field uriField=obj.getClass().getDeclaredField("uri");
            uriField.setAccessible(true);
            Object uriObj=uriField.get(obj);
            // The URI is turned into text through its own toString method.
            String url=(String) uriObj.getClass().getMethod("toString").invoke(uriObj);
            return url;
        }catch(Exception e){
            JavaAgent.logger.warn("[BlockingSpringWebClientTracker] Exception occurred fetching request url. "+e.getMessage());
        }
        return null;
    }

    @Override
    public String getHttpMethod(Object obj) {
        try {
            Field httpMethodField=obj.getClass().getDeclaredField("httpMethod");
            httpMethodField.setAccessible(true);
            Object httpMethodObj=httpMethodField.get(obj);
            // name() on the method value gives the verb text, such as GET. Failures give null.
            String httpMethod=(String) httpMethodObj.getClass().getMethod("name").invoke(httpMethodObj);
            return httpMethod;
        } catch (Exception e) {
            JavaAgent.logger.warn("[BlockingSpringWebClientTracker] Exception occurred fetching request method. "+e.getMessage());
        }
        return null;
    }

    @Override
    public void setDTHeaderInRequest(Object obj) {
    }

    @Override
    public String getDTHeaderFromResponse(Object obj) {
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

    private Map<String, List<String>> extractHeaders(Object httpEntity, Pattern excludePattern, String type) {
        try{
            // getHeaders is looked up on the runtime class, so request and response entities are
            // handled alike.
            Method m=httpEntity.getClass().getMethod("getHeaders");

            Object headersObj=m.invoke(httpEntity);

            if(headersObj==null){
                return null;
            }

            // Spring's HttpHeaders is a Map from header name to a list of values, which this cast
            // relies on.
            Map<String,List<String>> httpHeaders=(Map<String,List<String>>)headersObj;

            Map<String, List<String>> filteredHeaders = new HashMap<>();

            for (Map.Entry<String, List<String>> entry : httpHeaders.entrySet()) {
                String headerName = entry.getKey();

                // If we have an exclude pattern and the header name matches it, skip this header.
                if (excludePattern != null && excludePattern.matcher(headerName).matches()) {
                    continue;
                }

                // Each value list is copied, so later changes to the source headers do not reach
                // the result. A null pattern keeps every header.
                filteredHeaders.put(headerName, new ArrayList<>(entry.getValue()));
            }

            // An empty result becomes null, the same as a missing header object or a failure.
            return filteredHeaders.isEmpty() ? null : filteredHeaders;

        } catch (Exception e){
            JavaAgent.logger.warn("[BlockingSpringWebClientTracker] Unable to extract "+type+" headers. Exception: "+e.getMessage());
        }
        return null;
    }

    @Override
    public Map<String, List<String>> getRequestParameters(Object requestObject) {
        Map<String, List<String>> parameters = new HashMap<>();
        try {
            String url=getRequestUrl(requestObject);

            if (url != null && url.contains("?")) {
                // Query parsing works as in the Apache tracker. Pairs split on '&' and then at the
                // first '='; values stay undecoded and pairs without '=' are dropped, so q=a&x
                // gives q -> [a].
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
            JavaAgent.logger.warn("[BlockingSpringWebClientTracker] Unable to extract request parameters. Exception: " + e.getMessage());
        }

        return parameters.isEmpty() ? null : parameters;
    }

    @Override
    public long getRequestSize(Object requestObject) {
        return extractSize(requestObject, "request");
    }

    @Override
    public long getResponseSize(Object responseObject) {
        return extractSize(responseObject, "response");
    }

    private long extractSize(Object httpEntity, String type) {
        try {
            Method m = httpEntity.getClass().getMethod("getHeaders");

            Object headersObj = m.invoke(httpEntity);
            if (headersObj == null) {
                return -1;
            }
            // The length comes from the headers' getContentLength, which in Spring's HttpHeaders
            // is -1 when the header is absent. Null headers or failures also give -1.
            m = headersObj.getClass().getMethod("getContentLength");
            Object contentLength = m.invoke(headersObj);

            return (Long) contentLength;
        } catch (Exception e) {
            JavaAgent.logger.warn("[BlockingSpringWebClientTracker] Unable to extract " + type + " size. Exception: " + e.getMessage());
        }
        return -1;
    }

}

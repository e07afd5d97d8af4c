/*
 * Resolves and caches the HTTP verb and URL path of every declared method of a JAX-RS resource
 * class, keyed by the slash-separated class name. The first getHttpInfo for a class scans its
 * annotations once by reflection and stores a map from method name to a verb-and-path pair; later
 * calls only read that map. A class whose scan fails is cached with an empty map, so it is not
 * scanned again.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.jaxrs;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JaxRSRequestPathFinder {
    /**
     * Concurrent map because lookups come from many request threads; two threads racing on a
     * class's first call may both scan it, and the later put wins.
     */
    private Map<String,Map<String,String[]>> classReqPathMapper = new ConcurrentHashMap<>();

    private String[] extractData(String interceptedClassName,String interceptedMethodName,Object thisObj){
        try{
            Class<?> clz = thisObj.getClass();
            String clzName = clz.getName().replaceAll("\\.","/");
            // The intercepted name uses slashes; when the runtime object is a subclass, the scan
            // moves up exactly one level to its direct superclass.
            if(!clzName.equals(interceptedClassName)){
                JavaAgent.logger.debug("Jax RS class object mismatch, trying super class. clz: "+clz.getName());
                clz = clz.getSuperclass();
            }
            Map<String,String[]> data = new HashMap<>();
            // Defaults to "/" with no class Path; otherwise the value loses its leading slash and
            // gains a trailing one, so class "/api" with method "users" gives "api/users", while
            // no class Path gives "/users".
            String classPathValue = "/";
            for(Annotation annotation : clz.getAnnotations()){
                if(annotation.annotationType().getSimpleName().equals("Path")){
                    classPathValue = getAnnotationValue(annotation);
                    classPathValue += (!classPathValue.endsWith("/") ?"/" : "");
                }
            }
            for(Method method : clz.getDeclaredMethods()){
                String methodName = method.getName();
                String[] info = {"",classPathValue};
                // A second method with the same name replaces the entry with an empty verb and the
                // class path alone, so neither overload's own verb or path is reported.
                if(data.containsKey(methodName)){
                    data.put(methodName,info);
                    JavaAgent.logger.debug("Jax RS method overloading found, skipping " + clz.getName() + "."+methodName);
                    continue;
                }
                for(Annotation annotation : method.getAnnotations()){
                    String annotationName = annotation.annotationType().getSimpleName();
                    // Verbs are matched by simple name, and if several match, the last one seen
                    // wins.
                    if(annotationName.matches("GET|POST|PUT|DELETE|HEAD|OPTIONS")){
                        info[0] = annotationName;
                    }
                    else if(annotationName.equals("Path")){
                        info[1] = info[1]+getAnnotationValue(annotation);
                    }
                }
                data.put(methodName,info);
            }

            classReqPathMapper.put(interceptedClassName,data);
            // Returns null when the method is not declared on the scanned class itself, for
            // example when it is inherited.
            return data.get(interceptedMethodName);
        }
        catch(Throwable th){
            JavaAgent.logger.warn("Unable to get metadata for JaxRS class. clz: "+interceptedClassName);
            // The empty map makes later lookups return null from the map without rescanning.
            classReqPathMapper.put(interceptedClassName,new HashMap<>());

        }
        // Reached only after a failure; the first failing call returns two empty strings, while
        // later calls for that class return null.
        return new String[] {"",""};
    }

    private String getAnnotationValue(Annotation annotation){
        String value = "";
        try{
            Method valueMethod = annotation.annotationType().getDeclaredMethod("value");
            value = (String)valueMethod.invoke(annotation);
            // Strips one leading slash; any failure leaves the value as an empty string.
            value = (value.startsWith("/") ? value.substring(1) : value);
        }
        catch(Throwable th){
            JavaAgent.logger.debug("JAX Unable to get annotation path. Exception: "+th.getMessage());
        }
        return value;
    }

    /**
     * clzName must be in slash form, because it is the cache key that extractData stores under.
     */
    public String[] getHttpInfo(String clzName, String methodName, Object thisObj){
        Map<String,String[]> methods = classReqPathMapper.get(clzName);
        if(methods == null){
            return extractData(clzName,methodName,thisObj);
        }
        else{
            return methods.get(methodName);
        }
    }


}

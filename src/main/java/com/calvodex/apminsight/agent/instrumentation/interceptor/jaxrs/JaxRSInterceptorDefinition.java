/*
 * Builds trackers for methods of classes that carry JAX-RS annotations from either the javax or
 * the jakarta package. getTracker skips compiler-generated lambda bodies, and only when no tracker
 * is open in the current thread's sequence does it ask a shared JaxRSRequestPathFinder for the
 * HTTP verb and path, which yields a request tracker. Nested calls, and calls whose path cannot be
 * resolved, get a plain DefaultTracker. The private reflection helpers resolve the invoked Method
 * from the runtime classes of its arguments and read its verb or Path annotation from it.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.jaxrs;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyAnnotationMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.JaxRSRequestTracker;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class JaxRSInterceptorDefinition extends AnnotationInterceptorDefinition {
    /**
     * One finder per definition; it caches path data per class, so later calls for the same class
     * reuse the first reflective scan.
     */
    private JaxRSRequestPathFinder pathMapper = new JaxRSRequestPathFinder();
    public JaxRSInterceptorDefinition() {
        // Each matcher takes a JVM type descriptor, and a match on any one of them is enough,
        // covering both javax.ws.rs and jakarta.ws.rs.
        super(JaxRSInterceptorDefinition.class.getName(), new AnyAnnotationMatcher(new AnnotationMatcher("Ljavax/ws/rs/Path;")
                , new AnnotationMatcher("Ljavax/ws/rs/GET;")
                , new AnnotationMatcher("Ljavax/ws/rs/POST;")
                , new AnnotationMatcher("Ljavax/ws/rs/PUT;")
                , new AnnotationMatcher("Ljavax/ws/rs/DELETE;")
                , new AnnotationMatcher("Ljavax/ws/rs/HEAD;")
                , new AnnotationMatcher("Ljavax/ws/rs/OPTIONS;")
                , new AnnotationMatcher("Ljakarta/ws/rs/Path;")
                , new AnnotationMatcher("Ljakarta/ws/rs/GET;")
                , new AnnotationMatcher("Ljakarta/ws/rs/POST;")
                , new AnnotationMatcher("Ljakarta/ws/rs/PUT;")
                , new AnnotationMatcher("Ljakarta/ws/rs/DELETE;")
                , new AnnotationMatcher("Ljakarta/ws/rs/HEAD;")
                , new AnnotationMatcher("Ljakarta/ws/rs/OPTIONS;")
        ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args,String annotations) {
        // Names starting with lambda$ are synthetic lambda bodies and get no tracker at all,
        // signalled by returning null.
        if(!methodName.startsWith("lambda$")){
            BasicPointcutProperties pointcut = new BasicPointcutProperties(className, methodName);
            // Only the outermost tracked call becomes the request tracker; a resource method that
            // calls another annotated method yields a request tracker and then a DefaultTracker.
            if (SequenceSpace.SEQUENCE_BOOK.get().currentTrackersCount() == 0) {
                // info holds the verb at index 0 and the path at index 1; it is null when the
                // class is already cached but the method name is not in its map.
                String[] info = pathMapper.getHttpInfo(className,methodName,thisObj);

                if (info != null) {
                    // The constructor takes the path before the verb, so the two array elements
                    // are passed in reverse order.
                    return new JaxRSRequestTracker(pointcut, info[1],info[0]);
                }
            }
            return new DefaultTracker(pointcut, thisObj, args);
        }
        return null;
    }


    /**
     * Returns the simple name of the first verb annotation on the resolved method, or null when
     * there is none or reflection fails; the match is by simple name only, so the annotation's
     * package is not checked.
     */
    private String getHttpMethod(Object thisObj, String methodName, Object[] args) {
        try{
            Method method = getMethodObject(methodName, thisObj, args);
            Annotation[] allAnnotations = method.getAnnotations();
            for (Annotation annotation : allAnnotations) {
                String name = annotation.annotationType().getSimpleName();
                if(name.matches("GET|POST|PUT|DELETE|HEAD|OPTIONS")){
                    return name;
                }
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[JAX-WS] Unable to determine the http method. Exception: " + e.getMessage());
        }
        return null;
    }

    private String constructRequestPath(Object thisObj, String methodName, Object[] args,String annotations) {
        String reqPath = null;
        if (!StringUtils.isEmptyString(annotations)) {
            // Keeps the text after the first '=', so "value=/api" gives "/api"; with no '='
            // indexOf returns -1 and the whole string is kept.
            reqPath = annotations.substring(annotations.indexOf('=') + 1);
        }
        try {
            String partPath = getAnnotationValue(thisObj, methodName, args);
            if (partPath != null && !partPath.equals(reqPath)) {
                // Joins the parts with exactly one slash: "/api/" plus "/users" and "/api" plus
                // "users" both give "/api/users". The join is skipped when the method path equals
                // the class path.
                reqPath += reqPath.endsWith("/") ?
                        (partPath.startsWith("/") ? partPath.substring(1) : partPath) :
                        (partPath.startsWith("/") ? partPath : ("/" + partPath));
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[JAX-WS] Unable to get Path annotation value. Exception: " + e.getMessage(), e);
        }
        return reqPath;
    }


    private String getAnnotationValue(Object thisObj, String methodName, Object[] args) throws Exception {
        Method method = getMethodObject(methodName, thisObj, args);
        // The Path class is loaded through the target object's own class loader, so the lookup
        // uses the Class instance the application sees; only the javax name is tried here.
        Class pathClass = thisObj.getClass().getClassLoader().loadClass("javax.ws.rs.Path");
        Object pathClassObj = method.getAnnotation(pathClass);
        if (pathClassObj != null) {
            // value is called reflectively because the annotation type is not linked into the
            // agent at compile time.
            Method value = pathClassObj.getClass().getDeclaredMethod("value");
            return (String) value.invoke(pathClassObj);

        }
        return null;
    }

    private Method getMethodObject(String methodName, Object thiz, Object[] args) throws Exception {
        // Parameter types are the runtime classes of the arguments, so getMethod finds only a
        // public method declared with exactly those types; a null argument throws here, and each
        // caller's catch block turns that into a null result.
        Class[] types = new Class[args.length];
        int i = 0;
        for (Object arg : args) {
            types[i++] = arg.getClass();
        }
        return thiz.getClass().getMethod(methodName, types);

    }
}

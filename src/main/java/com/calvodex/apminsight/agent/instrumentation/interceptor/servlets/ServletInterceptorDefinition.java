package com.calvodex.apminsight.agent.instrumentation.interceptor.servlets;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.HttpRequestTracker;

/**
 * Traces servlet requests through HttpServlet.service, in both the javax and the jakarta
 * namespaces. Only HttpServlet itself is matched; frameworks whose servlets dispatch on their own
 * reuse this class through the four-argument constructor.
 */
public class ServletInterceptorDefinition extends TracingInterceptorDefinition {

    public ServletInterceptorDefinition() {
        this(ServletInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("javax/servlet/http/HttpServlet"), //No I18N
                        new ClassMatcher("jakarta/servlet/http/HttpServlet")), //No I18N
                null,
                new MethodMatcher("service", new String[]{ //No I18N
                        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", //No I18N
                        "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V" //No I18N
                }));
    }

    /**
     * Lets subclasses supply their own name and matchers, while sharing getTracker.
     */
    public ServletInterceptorDefinition(String name, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher,
                                        MethodMatcher includeMethodMatcher) {
        super(name, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
    }

    @Override
    public Tracker getTracker(String interceptedClzName, String interceptedMethName, Object thisObj, Object[] args) {
        // args[0] is the request and args[1] the response. Only the outermost tracker of a thread
        // reads them; a nested one is a plain child.
        return new HttpRequestTracker(new HttpPointcutProperties(interceptedClzName, interceptedMethName), thisObj, args);
    }
}

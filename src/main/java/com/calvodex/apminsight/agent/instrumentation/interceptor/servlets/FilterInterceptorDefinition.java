package com.calvodex.apminsight.agent.instrumentation.interceptor.servlets;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Traces doFilter on every servlet Filter implementation, javax and jakarta. The outermost filter
 * becomes the web root, so requests answered by a filter alone are still recorded.
 */
public class FilterInterceptorDefinition extends ServletInterceptorDefinition {

    public FilterInterceptorDefinition() {
        super(FilterInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("javax/servlet/Filter"), //No I18N
                        new InterfaceTypeMatcher("jakarta/servlet/Filter")), //No I18N
                null,
                new MethodMatcher("doFilter", new String[]{ //No I18N
                        "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V", //No I18N
                        "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V" //No I18N
                }));
    }
}

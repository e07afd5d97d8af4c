package com.calvodex.apminsight.agent.instrumentation.interceptor.servlets;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Traces _jspService of compiled JSP pages, javax and jakarta. Under the JSP servlet the page is a
 * child named after its generated class.
 */
public class JSPInterceptorDefinition extends ServletInterceptorDefinition {

    public JSPInterceptorDefinition() {
        super(JSPInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("javax/servlet/jsp/HttpJspPage"), //No I18N
                        new InterfaceTypeMatcher("jakarta/servlet/jsp/HttpJspPage")), //No I18N
                null,
                new MethodMatcher("_jspService", new String[]{ //No I18N
                        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", //No I18N
                        "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V" //No I18N
                }));
    }
}

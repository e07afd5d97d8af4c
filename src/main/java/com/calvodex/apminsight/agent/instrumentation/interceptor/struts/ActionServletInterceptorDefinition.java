package com.calvodex.apminsight.agent.instrumentation.interceptor.struts;

import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.ServletInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Traces Struts 1 requests through ActionServlet.process, which every request of the action
 * servlet passes through. The request tracker is the one of ServletInterceptorDefinition.
 */
public class ActionServletInterceptorDefinition extends ServletInterceptorDefinition {

    public ActionServletInterceptorDefinition() {
        super(ActionServletInterceptorDefinition.class.getName(),
                new ClassTypeMatcher("org/apache/struts/action/ActionServlet"),
                null,
                new MethodMatcher("process", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"));
    }
}

/*
 * Times one run of a RESTEasy Reactive request context as a callee of an async root. On quit it
 * reads the context's response object by reflection, calls getStatusCode on it, and passes any
 * positive code to the parent ResteasyInitialHandleTracker. That tracker forwards the code to the
 * server handler root. The context reference is then released.
 */
package com.calvodex.apminsight.agent.trackers.resteasy;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AbstractResteasyReactiveContextRunTracker extends CalleeAsyncRootTracker {
    /**
     * Set at construction, read once in quit, and cleared at the end of quit.
     */
    Object quarkusReactiveContext = null;

    public AbstractResteasyReactiveContextRunTracker(com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties pointcutProperties, ResteasyInitialHandleTracker handleTracker, Object quarkusReactiveContext) {
        super(pointcutProperties, handleTracker);
        this.quarkusReactiveContext = quarkusReactiveContext;
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        try {
            // The "response" field is looked up only on the direct superclass of the context's
            // runtime class, because getDeclaredField does not search further up.
            Field f = quarkusReactiveContext.getClass().getSuperclass().getDeclaredField("response");
            f.setAccessible(true);
            Object response = f.get(quarkusReactiveContext);
            Method m = response.getClass().getMethod("getStatusCode");
            m.setAccessible(true);
            int statusCode = (int) m.invoke(response);
            // A zero or negative code is not forwarded, so the root keeps whatever code it already
            // had.
            if (statusCode > 0) {
                // The cast expects the parent to be the handle tracker; any other type throws
                // ClassCastException, which the catch below logs.
                ResteasyInitialHandleTracker restEasyHandleTracker = (ResteasyInitialHandleTracker)this.getParentTracker();
                restEasyHandleTracker.setStatusCodeforRoot(statusCode);
            }
        } catch (Exception th) {
            JavaAgent.logger.warn("[AbstractReactiveContextRunTracker] Exception while setting status code : " + th.getMessage());
        }
        // Cleared even when the reflection above failed, so the tracker never holds the context
        // after quitting.
        quarkusReactiveContext = null;
    }
}

/*
 * Traces Spring MVC's DispatcherServlet under both javax and jakarta servlet signatures.
 * doDispatch opens an HttpRequestTracker reported as application code. processHandlerException and
 * triggerAfterCompletion never open a tracker; they only capture a Throwable passed as their last
 * argument. While a tracker is open in the current sequence space, a captured error is added to it
 * as a fatal log record; otherwise the SEQUENCE_BOOK entry is removed.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.HttpPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.ServletInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.tracing.exception.FatalLogRecord;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.HttpRequestTracker;
import com.calvodex.org.apache.logging.log4j.Level;

public class SpringServletInterceptorDefinition extends ServletInterceptorDefinition {

    public SpringServletInterceptorDefinition() {
        super(SpringServletInterceptorDefinition.class.getName(), //No i18n
                new ClassMatcher("org/springframework/web/servlet/DispatcherServlet"), //No i18n
                null, new ManyMethodMatcher(
                new MethodMatcher("doDispatch",
                        new String[]{
                                "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
                                "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V"
                        }
                ),
                new MethodMatcher("processHandlerException",
                        new String[]{
                                "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;Ljava/lang/Object;Ljava/lang/Exception;)Lorg/springframework/web/servlet/ModelAndView;",
                                "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;Ljava/lang/Object;Ljava/lang/Exception;)Lorg/springframework/web/servlet/ModelAndView;"
                        }
                ),
                new MethodMatcher("triggerAfterCompletion", "/.*/")
        ));
    }

    @Override
    public Tracker getTracker(String interceptedClzName, String interceptedMethName, Object thisObj, Object[] args) {
        // Every method other than doDispatch takes this branch and returns null. Failures inside
        // it are logged as warnings instead of propagating into the intercepted call.
        if (!interceptedMethName.equals("doDispatch")) {
            try {
                // The error is taken from the last argument, which for processHandlerException is
                // its Exception parameter. A null array, an empty array or a last argument that is
                // not a Throwable ends the call with null.
                Object obj = (args != null && args.length > 0) ? args[args.length - 1] : null;
                if (!(obj instanceof Throwable)) {
                    return null;
                }
                SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();

                // With a tracker open, the error joins this request's log records unless its class
                // name matches excludeExceptionsPattern or it is recorded already.
                if (seqSpace.currentTrackersCount() != 0) {
                    // The exclusion pattern is applied with matches to the fully qualified class
                    // name, so it must cover the whole name. For example, .*NotFoundException
                    // skips x.y.ItemNotFoundException, but a bare NotFoundException pattern would
                    // not. Errors already recorded for this sequence space are skipped as well.
                    if (!seqSpace.getConfig().excludeExceptionsPattern.matcher(((Throwable) obj).getClass().getName()).matches() && !TrackerService.isRecordedError(seqSpace, (Throwable) obj)) {
                        // The record is stamped with the current wall-clock time and wraps the
                        // Throwable in an ErrorThrowable; the second constructor argument is
                        // passed as null.
                        ErrorRecord logRecord = new FatalLogRecord(System.currentTimeMillis(), null, new ErrorThrowable((Throwable) obj));
                        seqSpace.getLogRecordBag().add(logRecord);
                    }
                    return null;
                }
                // Reached only when no tracker is open: the SEQUENCE_BOOK entry supplied by get()
                // above is removed instead of being kept.
                SequenceSpace.SEQUENCE_BOOK.remove();
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN, "Error occurred while capturing spring exception. Exception: " + th.getMessage());
            }
            return null;
        }
        // An anonymous HttpPointcutProperties subclass overrides getComponent, so the request
        // tracker is attributed to Component.APP_CODE instead of whatever the base class reports.
        HttpPointcutProperties p = new HttpPointcutProperties(interceptedClzName, interceptedMethName) {
            @Override
            public Component getComponent() {
                return Component.APP_CODE;
            }
        };
        return new HttpRequestTracker(p, thisObj, args);
    }
}

package com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Records WARNING and SEVERE messages of java.util.logging in the current transaction. severe and
 * warning call log(Level, String), so only the log(Level, ...) forms are matched and each call is
 * counted once. log(LogRecord) is not matched.
 */
public class JavaUtilLoggingInterceptorDefiniton extends AbstractLoggerInterceptionDefinition {

    private static final String LOGGER_CLASS = "java/util/logging/Logger";

    public JavaUtilLoggingInterceptorDefiniton() {
        super(JavaUtilLoggingInterceptorDefiniton.class.getName(),
                new ClassMatcher(LOGGER_CLASS),
                null,
                new MethodMatcher(LOG_METHOD, new String[]{
                        "(Ljava/util/logging/Level;Ljava/lang/String;)V",
                        "(Ljava/util/logging/Level;Ljava/lang/String;Ljava/lang/Object;)V",
                        "(Ljava/util/logging/Level;Ljava/lang/String;[Ljava/lang/Object;)V",
                        "(Ljava/util/logging/Level;Ljava/lang/String;Ljava/lang/Throwable;)V",
                        "(Ljava/util/logging/Level;Ljava/util/function/Supplier;)V",
                        "(Ljava/util/logging/Level;Ljava/lang/Throwable;Ljava/util/function/Supplier;)V"}),
                new String[]{"WARNING"},
                new String[]{"SEVERE"});

        // Logger is a JDK class that may be loaded before this definition is built, so its
        // retransformation is requested here.
        JavaAgent.getInstance().getClassRetransformEngine().retransformIfEscapedFromInstrumentation(LOGGER_CLASS);
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // Only calls inside a transaction are recorded. Otherwise the space this lookup created
        // is dropped again.
        if (seqSpace.currentTrackersCount() == 0) {
            SequenceSpace.SEQUENCE_BOOK.remove();
            return null;
        }
        try {
            // args[0] is the Level; its name (WARNING, SEVERE, ...) is the category. The message
            // is args[1] in the String forms. A Supplier is not called, so those records carry no
            // message.
            String category = String.valueOf(args[0]);
            String message = args[1] instanceof String ? (String) args[1] : null;
            ErrorThrowable loggedThrowable = null;
            try {
                loggedThrowable = createLoggedThrowable(args);
            } catch (Exception e) {
                // No throwable was logged; the record keeps the message only.
            }
            ErrorRecord logRecord = createLogRecord(category, System.currentTimeMillis(), message, loggedThrowable);
            if (logRecord != null) {
                seqSpace.getLogRecordBag().add(logRecord);
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[JavaUtilLoggingInterceptor] Unable to record the log call. Exception: " + th.getMessage());
        }
        return null;
    }
}

/*
 * Turns Log4j 1.x warn, error, fatal and log calls on Category into error records instead of timed
 * trackers. On each matched call getTracker works out the category and the message position from
 * the method and its arguments. It then builds an optional throwable and the record through
 * base-class helpers, and adds the record to the thread's sequence space.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Records warn, error and fatal calls of Log4j 1.x (Category, and so Logger) in the current
 * transaction. For log, the category is the Priority passed in.
 */
public class Log4jInterceptorDefinition extends AbstractLoggerInterceptionDefinition {

    /**
     * Descriptors shared by warn, error and fatal: the message alone, and the message with a
     * throwable.
     */
    private static final String[] MESSAGE_METHOD_DESC = {"(Ljava/lang/Object;)V", "(Ljava/lang/Object;Ljava/lang/Throwable;)V"};

    public Log4jInterceptorDefinition() {
        // The last two arrays are the warn names and the error names given to the base class, each
        // in lower and upper case; fatal is grouped with error.
        super(Log4jInterceptorDefinition.class.getName(),
                new ClassMatcher("org/apache/log4j/Category"),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("warn", MESSAGE_METHOD_DESC),
                        new MethodMatcher("error", MESSAGE_METHOD_DESC),
                        new MethodMatcher("fatal", MESSAGE_METHOD_DESC),
                        new MethodMatcher(LOG_METHOD, new String[]{
                                "(Lorg/apache/log4j/Priority;Ljava/lang/Object;)V",
                                "(Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V",
                                "(Ljava/lang/String;Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V"})
                ),
                new String[]{"warn", "WARN"},
                new String[]{"error", "fatal", "ERROR", "FATAL"});
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // Every path returns null, so a log call is stored as a record and never timed as a
        // tracker.
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // Only calls inside a transaction are recorded. Otherwise the space this lookup created
        // is dropped again.
        if (seqSpace.currentTrackersCount() == 0) {
            SequenceSpace.SEQUENCE_BOOK.remove();
            return null;
        }
        try {
            // log(Priority, message[, throwable]) or log(callerFQCN, Priority, message, throwable).
            int msgIndex = 0;
            // For warn(msg) the category is "warn" and the message is args[0]. For log("org.Foo",
            // Level.ERROR, msg, t), args[0] is a String, so levelIndex is 1, the category is the
            // Priority's text "ERROR", and the message is args[2].
            String category = methodName;
            if (methodName.equals(LOG_METHOD)) {
                int levelIndex = args[0] instanceof String ? 1 : 0;
                category = String.valueOf(args[levelIndex]);
                msgIndex = levelIndex + 1;
            }
            ErrorThrowable loggedThrowable = null;
            try {
                loggedThrowable = createLoggedThrowable(args);
            } catch (Exception e) {
                // No throwable was logged; the record keeps the message only.
            }
            // String.valueOf turns a null message into "null"; a null record from createLogRecord
            // is dropped.
            ErrorRecord logRecord = createLogRecord(category, System.currentTimeMillis(), String.valueOf(args[msgIndex]), loggedThrowable);
            if (logRecord != null) {
                seqSpace.getLogRecordBag().add(logRecord);
            }
        } catch (Throwable th) {
            // Any failure is only logged, so the intercepted log call itself goes on unaffected.
            JavaAgent.logger.warn("[Log4jInterceptor] Unable to record the log call. Exception: " + th.getMessage());
        }
        return null;
    }
}

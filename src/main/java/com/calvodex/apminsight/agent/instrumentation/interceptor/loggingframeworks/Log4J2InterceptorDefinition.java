package com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.lang.reflect.Method;

/**
 * Records warn, error and fatal calls of the Log4j 2 API (AbstractLogger, the base of every
 * Log4j 2 logger) in the current transaction. For log(Level, ...), the category is the Level
 * passed in. The public methods do not call one another, so each call is counted once.
 */
public class Log4J2InterceptorDefinition extends AbstractLoggerInterceptionDefinition {

    public Log4J2InterceptorDefinition() {
        super(Log4J2InterceptorDefinition.class.getName(),
                new ClassMatcher(" org/apache/logging/log4j/spi/AbstractLogger"),
                // The internal log(Level, Marker, fqcn, location, Message, Throwable) that enabled
                // events pass through is not a call of the application.
                new MethodMatcher(LOG_METHOD, "(Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Ljava/lang/String;Ljava/lang/StackTraceElement;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V"),
                new ManyMethodMatcher(
                        new MethodMatcher("warn", "/.*/"),
                        new MethodMatcher("error", "/.*/"),
                        new MethodMatcher("fatal", "/.*/"),
                        new MethodMatcher(LOG_METHOD, "/\\(Lorg/apache/logging/log4j/Level;.*/")
                ),
                new String[]{"warn", "WARN"},
                new String[]{"error", "fatal", "ERROR", "FATAL"});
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
            String category = methodName;
            int msgIndex = 0;
            if (methodName.equals(LOG_METHOD)) {
                // args[0] is the Level; its name is the category.
                category = String.valueOf(args[0]);
                msgIndex = 1;
            }
            // An optional Marker comes before the message.
            if (msgIndex < args.length && isMarker(args[msgIndex])) {
                msgIndex++;
            }
            ErrorThrowable loggedThrowable = null;
            try {
                loggedThrowable = createLoggedThrowable(args);
            } catch (Exception e) {
                // No throwable was logged; the record keeps the message only.
            }
            ErrorRecord logRecord = createLogRecord(category, System.currentTimeMillis(), msgIndex < args.length ? getMessage(args[msgIndex]) : null, loggedThrowable);
            if (logRecord != null) {
                seqSpace.getLogRecordBag().add(logRecord);
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[Log4J2Interceptor] Unable to record the log call. Exception: " + th.getMessage());
        }
        return null;
    }

    private boolean isMarker(Object arg) {
        if (arg != null) {
            for (Class<?> interfaceClz : arg.getClass().getInterfaces()) {
                if (interfaceClz.getName().equals("org.apache.logging.log4j.Marker")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A Message gives its formatted text; any other message object its string form.
     */
    private String getMessage(Object msgObj) {
        if (msgObj == null || msgObj instanceof CharSequence) {
            return msgObj != null ? msgObj.toString() : null;
        }
        try {
            Method m = msgObj.getClass().getMethod("getFormattedMessage");
            return String.valueOf(m.invoke(msgObj));
        } catch (Throwable th) {
            return String.valueOf(msgObj);
        }
    }
}

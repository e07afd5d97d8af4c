/*
 * Shared base for logging-framework interceptors that turn a log call into an error record.
 * Subclasses supply the log method names treated as warnings and those treated as fatal;
 * createLoggedThrowable wraps the first throwable argument not excluded by the thread's configured
 * pattern, and createLogRecord picks the record type from the log method name.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.tracing.exception.FatalLogRecord;
import com.calvodex.apminsight.agent.tracing.exception.WarningLogRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AbstractLoggerInterceptionDefinition extends TracingInterceptorDefinition {

    /**
     * Null arrays become empty lists, so contains never runs on null; the lists are fixed-size
     * views over the given arrays.
     */
    protected List<String> warningCategory, fatalCategory;

    protected static final String LOG_METHOD = "log";

    public AbstractLoggerInterceptionDefinition(String interceptorName, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher,MethodMatcher includeMethodMatcher,String[] warningCategory,String[] fatalCategory){
        super(interceptorName,classTypeMatcher,excludeMethodMatcher,includeMethodMatcher);
        this.warningCategory = warningCategory == null ? Collections.emptyList() : Arrays.asList(warningCategory);
        this.fatalCategory = fatalCategory == null ? Collections.emptyList() : Arrays.asList(fatalCategory);
    }

    private Throwable findExceptionObject(Object[] args) {
        for (Object obj : args) {
            // The throwable's full class name is matched against the exclusion pattern from the
            // current thread's sequence config; an excluded throwable is skipped and the search
            // moves on to later arguments.
            if (obj != null && obj instanceof Throwable && !SequenceSpace.SEQUENCE_BOOK.get().getConfig().excludeExceptionsPattern.matcher(((Throwable) obj).getClass().getName()).matches()) {
                return (Throwable) obj;
            }
        }
        return null;
    }

    protected ErrorRecord createLogRecord(String logMethod,long logTime,String userMessage,ErrorThrowable loggedThrowable){
        ErrorRecord logRecord = null;
        // Warnings are checked first, so a name in both lists yields a warning record, and a name
        // in neither yields null.
        if(warningCategory.contains(logMethod)){
            logRecord = new WarningLogRecord(logTime,userMessage,loggedThrowable);
        }
        else if(fatalCategory.contains(logMethod)){
            logRecord = new FatalLogRecord(logTime,userMessage,loggedThrowable);
        }
        return logRecord;
    }

    protected ErrorThrowable createLoggedThrowable(Object[] args) throws Exception{
        // A call with fewer than two arguments never yields a throwable; callers get an exception
        // rather than null in that case and when no argument qualifies.
        if (args.length > 1) {
            Throwable th = findExceptionObject(args);
            if (th != null) {
                return new ErrorThrowable(th);
            }
        }
        throw new Exception("Unable to find throwable object");
    }
}

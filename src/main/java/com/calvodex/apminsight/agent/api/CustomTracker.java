package com.calvodex.apminsight.agent.api;

import com.calvodex.apminsight.agent.JavaAgentAPIHandler;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * An APM Insight Collectors facade.
 * Custom Trackers provide APIs for collecting data representing non-instrumented execution flow and custom-defined parameters.
 * Custom Trackers allow to send hints and provide the context around bound transactions.
 */
public final class CustomTracker {

    /**
     * Stays null if starting the tracker failed; stop still passes it on.
     */
    private Tracker tracker;

    /**
     * Starts a tracker with the given name.
     * The methods should always be called conjunctively either by stop() or stop(Throwable)
     *
     * @param displayName Name of the tracker
     */
    public CustomTracker(String displayName) {
        this(displayName, null);
    }

    /**
     * Starts a tracker with the given name and component type.
     * Pass <code>null</code> for no type. The methods should always be called conjunctively either by stop() or stop(Throwable)
     *
     * @param displayName   Name of the tracker
     * @param type          Component type of the tracker
     */
    public CustomTracker(String displayName, String type) {
        // A failure here is swallowed and leaves tracker null.
        try {
            tracker = JavaAgentAPIHandler.startTracker(displayName, type);
        }catch (Throwable e){}
    }

    /**
     * Stops a tracker without exception context.
     * The methods should always be called conjunctively after the instance of tracker is constructed using {@link #CustomTracker(String displayName, String type)}
     */
    public void stop() {
        stop(null);
    }

    /**
     * Stops a tracker with exception context.
     * The methods should always be called conjunctively after the instance of tracker is constructed using {@link #CustomTracker(String displayName, String type)}
     *
     * @param throwable Exception occurred if any
     */
    public void stop(Throwable throwable) {
        try {
            // tracker is cleared only if stopTracker returns normally, so a second stop passes
            // null.
            JavaAgentAPIHandler.stopTracker(tracker, throwable);
            tracker = null;
        }catch (Throwable e){}
    }

    /**
     * Tracks an exception and associates it with current tracker context if available.
     *
     * @param applicationDefinedMessage Message recorded with the exception
     * @param throwable Exception occurred if any
     */
    public static void trackException(String applicationDefinedMessage, Throwable throwable) {
        try {
            // A null error bag is passed here; the overload that takes a trace ID passes that ID's
            // bag instead.
            JavaAgentAPIHandler.handleException(System.currentTimeMillis(), applicationDefinedMessage, throwable, null);
        }catch (Throwable e){}
    }

    /**
     * Tracks an exception with the given TraceId.
     *
     * @param applicationDefinedMessage Message recorded with the exception
     * @param throwable Exception occurred if any
     * @param existingTraceId TraceId of existing transaction
     */
    public static void trackException(String applicationDefinedMessage, Throwable throwable, String existingTraceId) {
        try {
            JavaAgentAPIHandler.handleException(System.currentTimeMillis(), applicationDefinedMessage, throwable, JavaAgentAPIHandler.getErrorBagForTraceID(existingTraceId));
        }catch (Throwable e){}
    }

    /**
     * Tracks an exception and associates it with current tracker context if available.
     *
     * @param throwable Exception occurred if any
     */
    public static void trackException(Throwable throwable){
        // A null throwable is ignored here; the two-argument overloads pass it through.
        if(throwable!=null){
            trackException(throwable.getMessage(), throwable);
        }
    }

    /**
     * Tracks an exception with the given TraceId.
     *
     * @param throwable Exception occurred if any
     * @param existingTraceId TraceId of existing transaction
     */
    public static void trackException(Throwable throwable, String existingTraceId){
        if(throwable!=null) {
            trackException(throwable.getMessage(), throwable, existingTraceId);
        }
    }

    /**
     * Adds user defined parameter relative to a key to the current transaction
     *
     * @param key The unique identifier via which the value at later point of time will be indexed
     * @param value The user defined value which is to be associated to the key for the transaction
     */
    public static void addParameter(String key, Object value){
        try {
            JavaAgentAPIHandler.addParameter(key, value);
        }catch (Throwable e){}
    }

    /**
     * Sets the transaction name for the current transaction
     *
     * @param name The transaction name
     */
    public static void setTransactionName(String name){
        try {
            JavaAgentAPIHandler.setTransactionName(name);
        }catch (Throwable e){}
    }

    /**
     * @return Current thread's transaction's transaction id if any, otherwise returns null.
     */
    public static String getCurrentTraceId(){
        try {
            // Returns null on any failure as well as when there is no transaction.
            return JavaAgentAPIHandler.getCurrentTraceId();
        }catch (Throwable e){
            return null;
        }
    }
}

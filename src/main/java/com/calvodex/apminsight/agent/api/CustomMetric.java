package com.calvodex.apminsight.agent.api;

import com.calvodex.apminsight.agent.JavaAgentAPIHandler;

/**
 * APM Insight Collectors facade for incrementing and averaging custom metrics.
 */
public final class CustomMetric {

    /**
     * Increases the value of the metric represented by the mentioned name by 1
     *
     * @param name custom metric name
     */

    public static void increment(String name){
        // Equivalent to increment(name, 1).
        increment(name, 1);
    }

    /**
     * Increases the value of the metric represented by the mentioned name by the increment value provided.
     *
     * @param name custom metric name
     * @param increment Increment value
     */

    public static void increment(String name, double increment){
        // Every Throwable is swallowed, so metric calls never throw into application code, even
        // when the agent is not running.
        try {
            JavaAgentAPIHandler.increment(name, increment);
        }catch (Throwable e){}
    }

    /**
     * Records the value provided for averaging in the metric represented by the mentioned name
     *
     * @param name custom metric name
     * @param value added value
     */

    public static void average(String name, double value){
        try {
            JavaAgentAPIHandler.average(name, value);
        }catch (Throwable e){}
    }
}

/*
 * Logging keys, default values, a custom AUDIT level and message templates whose {} placeholders
 * are filled in by log calls.
 */
package com.calvodex.apminsight.agent.logging;

import com.calvodex.org.apache.logging.log4j.Level;

public interface LoggingConstants {

    public static final String LOGGER_NAME = "logger.name";
    public static final String LOG_LEVEL = "apminsight.log.level";
    public static final String LOG_DIR = "apminsight.log.dir";
    public static final String CONSOLE_LOG_APPENDER = "apminsight.console.logger";


    public static final String LOGGER_NAME_DV = "ME-APMInsight";
    public static final String CONSOLE_LOGGER = "APMInsight-Console";
    public static final Level LOG_LEVEL_DV = Level.INFO;


    /**
     * Level.forName registers a custom level with intensity 250. In Log4j a lower intensity is
     * more severe, so AUDIT sits between ERROR (200) and WARN (300).
     */
    public static final Level AUDIT = Level.forName("AUDIT", 250);
    public static final String CONFIG_KEYVALUE_INVALID = "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".";
    public static final String CONFIG_KEYVALUE_MANDATORY = "Valid value for key \"{}\" must be set.";

}

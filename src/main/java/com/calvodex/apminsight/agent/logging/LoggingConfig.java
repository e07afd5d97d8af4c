package com.calvodex.apminsight.agent.logging;

import com.calvodex.org.apache.logging.log4j.Level;

/**
 * One logging configuration of the agent: the logger name, where its file goes and at which level
 * it logs. STARTUP_LOGGER and AGENT_LOGGER write to the same logger, so that a logger obtained
 * during the start keeps working after the log has moved to the instance directory.
 */
public class LoggingConfig {

    private static final String DIAGNOSTIC_LOGGER_NAME = "APMInsight-Diagnostics";
    private static final int LOG_FILE_COUNT = 5;

    public static final LoggingConfig STARTUP_LOGGER = new LoggingConfig(LoggingConstants.LOGGER_NAME_DV, false);
    public static final LoggingConfig CONSOLE_LOGGER = new LoggingConfig(LoggingConstants.CONSOLE_LOGGER, true);
    public static final LoggingConfig AGENT_LOGGER = new LoggingConfig(LoggingConstants.LOGGER_NAME_DV, false);
    public static final LoggingConfig DIAGNOSTIC_LOGGER = new LoggingConfig(DIAGNOSTIC_LOGGER_NAME, false);

    private final String loggerName;
    private final boolean isConsole;
    private volatile String logDir;
    private volatile String logFileName;
    private volatile String logFileNamePattern;
    private volatile Level level = LoggingConstants.LOG_LEVEL_DV;

    private LoggingConfig(String loggerName, boolean isConsole) {
        this.loggerName = loggerName;
        this.isConsole = isConsole;
    }

    public LoggingConfig setLogDir(String logDir) {
        this.logDir = logDir;
        return this;
    }

    public LoggingConfig setLogFileName(String logFileName) {
        this.logFileName = logFileName;
        return this;
    }

    /**
     * Regular expression that matches the names of the files this configuration writes, those of
     * earlier runs included.
     */
    public LoggingConfig setLogFileNamePattern(String logFileNamePattern) {
        this.logFileNamePattern = logFileNamePattern;
        return this;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * The logger of this configuration, once logging is initialized.
     *
     * @throws IllegalStateException before logging is initialized
     */
    public AgentLogger getLogger() {
        return AgentLoggingInitializer.getInstance().getLogger(loggerName);
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getLogFileName() {
        return logFileName;
    }

    /**
     * The number of files kept, the current one included: the file rolls over to
     * &lt;name&gt;.1, &lt;name&gt;.2, ...
     */
    public int getLogFileCount() {
        return LOG_FILE_COUNT;
    }

    String getLogDir() {
        return logDir;
    }

    String getLogFileNamePattern() {
        return logFileNamePattern;
    }

    Level getLevel() {
        return level;
    }

    boolean isConsole() {
        return isConsole;
    }
}

package com.calvodex.apminsight.agent.logging;

import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.apache.logging.log4j.Logger;

/**
 * The agent's logger. Messages take the "{}" placeholders of log4j. It writes through a logger of
 * the agent's own log4j context, which AgentLoggingInitializer reconfigures in place, so an
 * AgentLogger kept in a field goes on writing to wherever the log currently is.
 */
public class AgentLogger {

    private final Logger logger;

    AgentLogger(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Object... params) {
        logger.info(message, params);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Object... params) {
        logger.warn(message, params);
    }

    public void warn(String message, Throwable th) {
        logger.warn(message, th);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable th) {
        logger.error(message, th);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(String message, Object... params) {
        logger.debug(message, params);
    }

    public void debug(String message, Throwable th) {
        logger.debug(message, th);
    }

    public void trace(String message) {
        logger.trace(message);
    }

    public void trace(String message, Object... params) {
        logger.trace(message, params);
    }

    public void fatal(String message) {
        logger.fatal(message);
    }

    public void fatal(String message, Throwable th) {
        logger.fatal(message, th);
    }

    public void log(Level level, String message) {
        logger.log(level, message);
    }

    public void log(Level level, String message, Throwable th) {
        logger.log(level, message, th);
    }

    public void log(Level level, String message, Object... params) {
        logger.log(level, message, params);
    }

    public boolean isLoggable(Level level) {
        return logger.isEnabled(level);
    }

    public Level getLevel() {
        return logger.getLevel();
    }

    /**
     * Sets the level by name, e.g. "DEBUG". An unknown name is ignored.
     */
    public void setLevel(String levelName) {
        Level level = Level.getLevel(levelName);
        if (level != null) {
            AgentLoggingInitializer.getInstance().setLevel(logger.getName(), level);
        }
    }
}

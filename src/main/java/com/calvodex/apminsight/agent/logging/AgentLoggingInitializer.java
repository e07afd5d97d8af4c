package com.calvodex.apminsight.agent.logging;

import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.apache.logging.log4j.core.Appender;
import com.calvodex.org.apache.logging.log4j.core.LoggerContext;
import com.calvodex.org.apache.logging.log4j.core.appender.ConsoleAppender;
import com.calvodex.org.apache.logging.log4j.core.appender.RollingFileAppender;
import com.calvodex.org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import com.calvodex.org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import com.calvodex.org.apache.logging.log4j.core.config.AbstractConfiguration;
import com.calvodex.org.apache.logging.log4j.core.config.ConfigurationSource;
import com.calvodex.org.apache.logging.log4j.core.config.LoggerConfig;
import com.calvodex.org.apache.logging.log4j.core.layout.PatternLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Sets up the agent's logging in code, on a log4j context of the agent's own: the application's
 * log4j configuration is never read, and the application's log4j never sees the agent's loggers.
 * Each {@link #initialize} replaces the configuration of that one context, so the loggers handed
 * out before go on working and write to the new place.
 */
public class AgentLoggingInitializer {

    private static final AgentLoggingInitializer INSTANCE = new AgentLoggingInitializer();
    private static final String LAYOUT_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %-5level - %m%n%ex";
    private static final String CONSOLE_LAYOUT_PATTERN = "[APMInsight] %d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %-5level - %m%n%ex";
    private static final String MAX_LOG_FILE_SIZE = "5 MB";

    private final ConcurrentHashMap<String, AgentLogger> loggers = new ConcurrentHashMap<String, AgentLogger>();
    private volatile LoggerContext context;

    private AgentLoggingInitializer() {
    }

    public static AgentLoggingInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * Configures the logger of the given configuration (a rolling file at
     * &lt;logDir&gt;/&lt;logFileName&gt;, or the console) and the diagnostics logger, in place of the
     * configuration before.
     */
    public synchronized void initialize(LoggingConfig loggingConfig) throws FatalException {
        try {
            if (context == null) {
                // the custom level must exist before a level name is looked up
                Level.forName(LoggingConstants.AUDIT.name(), LoggingConstants.AUDIT.intLevel());
                context = new LoggerContext("APMInsight");
            }
            AgentConfiguration config = new AgentConfiguration(context);
            config.getRootLogger().setLevel(Level.OFF);
            addLogger(config, loggingConfig);
            LoggingConfig diagnostic = LoggingConfig.DIAGNOSTIC_LOGGER;
            if (diagnostic != loggingConfig && diagnostic.getLogDir() != null && diagnostic.getLogFileName() != null) {
                addLogger(config, diagnostic);
            }
            context.setConfiguration(config);
        } catch (Throwable th) {
            throw new FatalException("Unable to initialize agent logging. " + th.getMessage(), th);
        }
    }

    private void addLogger(AgentConfiguration config, LoggingConfig loggingConfig) {
        String name = loggingConfig.getLoggerName();
        Appender appender;
        if (loggingConfig.isConsole()) {
            appender = ConsoleAppender.newBuilder()
                    .setName(name + "-console")
                    .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
                    .setLayout(getLayout(config, CONSOLE_LAYOUT_PATTERN))
                    .setConfiguration(config)
                    .build();
        } else {
            String file = new File(loggingConfig.getLogDir(), loggingConfig.getLogFileName()).getAbsolutePath();
            appender = RollingFileAppender.newBuilder()
                    .setName(name + "-file")
                    .withFileName(file)
                    .withFilePattern(file + ".%i")
                    .withCreateOnDemand(true)
                    .withPolicy(SizeBasedTriggeringPolicy.createPolicy(MAX_LOG_FILE_SIZE))
                    .withStrategy(DefaultRolloverStrategy.newBuilder()
                            .withMin("1")
                            .withMax(String.valueOf(loggingConfig.getLogFileCount() - 1))
                            .withFileIndex("min")
                            .withConfig(config)
                            .build())
                    .setLayout(getLayout(config, LAYOUT_PATTERN))
                    .setConfiguration(config)
                    .build();
        }
        if (appender == null) {
            throw new IllegalStateException("Unable to create the log appender of " + name);
        }
        appender.start();
        config.addAppender(appender);
        LoggerConfig loggerConfig = LoggerConfig.newBuilder()
                .withLoggerName(name)
                .withLevel(loggingConfig.getLevel())
                .withAdditivity(false)
                .withConfig(config)
                .build();
        loggerConfig.addAppender(appender, null, null);
        config.addLogger(name, loggerConfig);
    }

    private static PatternLayout getLayout(AgentConfiguration config, String pattern) {
        return PatternLayout.newBuilder()
                .withPattern(pattern)
                .withCharset(StandardCharsets.UTF_8)
                .withConfiguration(config)
                .build();
    }

    /**
     * The logger of the given name. The same instance is returned for the same name.
     *
     * @throws IllegalStateException before the first {@link #initialize}
     */
    AgentLogger getLogger(String name) {
        final LoggerContext ctx = context;
        if (ctx == null) {
            throw new IllegalStateException("Agent logging is not initialized");
        }
        AgentLogger logger = loggers.get(name);
        if (logger == null) {
            logger = new AgentLogger(ctx.getLogger(name));
            AgentLogger existing = loggers.putIfAbsent(name, logger);
            logger = existing != null ? existing : logger;
        }
        return logger;
    }

    synchronized void setLevel(String loggerName, Level level) {
        LoggerConfig loggerConfig = context.getConfiguration().getLoggerConfig(loggerName);
        if (loggerName.equals(loggerConfig.getName())) {
            loggerConfig.setLevel(level);
            context.updateLoggers();
        }
    }

    /**
     * Deletes, in the given directory, the log files of earlier runs beyond the newest
     * getLogFileCount() files of each kind (startup, agent, diagnostics). The files of the
     * current run are kept.
     */
    public void deleteOlderLogs(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Unable to list " + dir.getAbsolutePath());
        }
        // diagnostics first: its file names also match the pattern of the agent log
        LoggingConfig[] kinds = {LoggingConfig.DIAGNOSTIC_LOGGER, LoggingConfig.STARTUP_LOGGER, LoggingConfig.AGENT_LOGGER};
        List<List<File>> olderFiles = new ArrayList<List<File>>();
        for (int i = 0; i < kinds.length; i++) {
            olderFiles.add(new ArrayList<File>());
        }
        for (File file : files) {
            if (!file.isFile() || isCurrentLogFile(file.getName(), kinds)) {
                continue;
            }
            for (int i = 0; i < kinds.length; i++) {
                String pattern = kinds[i].getLogFileNamePattern();
                if (pattern != null && Pattern.matches(pattern, file.getName())) {
                    olderFiles.get(i).add(file);
                    break;
                }
            }
        }
        for (int i = 0; i < kinds.length; i++) {
            List<File> older = olderFiles.get(i);
            Collections.sort(older, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
            });
            for (int j = kinds[i].getLogFileCount(); j < older.size(); j++) {
                older.get(j).delete();
            }
        }
    }

    private static boolean isCurrentLogFile(String fileName, LoggingConfig[] kinds) {
        for (LoggingConfig kind : kinds) {
            if (kind.getLogFileName() != null && fileName.startsWith(kind.getLogFileName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A configuration built entirely in code; it reads no configuration source.
     */
    private static final class AgentConfiguration extends AbstractConfiguration {

        AgentConfiguration(LoggerContext context) {
            super(context, ConfigurationSource.NULL_SOURCE);
            setName("APMInsight");
        }

        @Override
        protected void doConfigure() {
        }
    }
}

/*
 * Loads, checks and holds the Java agent's configuration for one JVM, then serves it to the rest
 * of the agent through getters. The constructor runs init, which finds the install and instance
 * directories, reads apminsight.conf and related .conf files, starts logging, resolves the license
 * key, data center, collector hosts, proxy and mid servers, and then applies tunables and restores
 * per-context agent state. The parsed properties are copied into additionalAgentConfig, which is
 * later trimmed and returned for syncing to the server, while agentUserConfig collects settings
 * that reinit applies again. Several steps write values into JVM system properties, and later
 * steps read those properties before conf values, so the order of steps inside init matters.
 * Instance identity goes through a per-instance JSON file and apminsight.info files, which this
 * class both writes and reads back at the next start.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.DataCenter;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.art.ARTConstants;
import com.calvodex.apminsight.agent.asm.JarCollector;
import com.calvodex.apminsight.agent.communication.MidServerConfig;
import com.calvodex.apminsight.agent.communication.ProxyConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.context.ContextNameChanger;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.instrumentation.InstrumentationFilter;
import com.calvodex.apminsight.agent.jvm.EnvironmentIdentifier;
import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.logging.AgentLoggingInitializer;
import com.calvodex.apminsight.agent.logging.LoggingConfig;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.sequence.SequenceFilterByName;
import com.calvodex.apminsight.agent.sequence.SequenceNameChanger;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.apminsight.agent.util.HostNameUtil;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.LRUMap;
import com.calvodex.apminsight.agent.util.SecurityUtil;
import com.calvodex.apminsight.agent.util.SensitiveDataMasker;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONValue;
import com.calvodex.org.json.simple.parser.JSONParser;
import com.calvodex.org.json.simple.parser.ParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Constants used here without qualification, such as the *_DV defaults, CMDLINE_TO_SYSPROP_MAP and
 * ALL_CONF_FILES, come from the two implemented constant interfaces.
 */
public class JavaAgentConfig implements JavaAgentConstants, LoggingConstants {

    public static final String AGENT_MAJOR_VERSION = "7.8";
    public static final String AGENT_MINOR_VERSION = "2.4";
    private File agentInstallDir;
    /**
     * Null until initLogging runs. initLogging and updateLogging replace it and copy it into
     * JavaAgent.logger, which several methods here use instead of this field.
     */
    AgentLogger logger;
    private LoggingConfig loggingConfig;//Session based logging configs - conditionally modified based on configs like console logger

    private ContextInfoManager contextManager;
    private boolean isContextMonitoringEnabled;// check monitor dir

    /**
     * Once set, initAgentRuntimeConfig skips resolving the license, data center, application name
     * and port, and only re-reads connection settings.
     */
    public volatile boolean agentVerified;
    /**
     * initAgentConfValues never lets a configured value drop below 60.
     */
    private int agentPollingInterval = 60;//seconds

    /**
     * Read from apminsight.info. 0 means unknown or discarded, and keeps the value out of
     * getVMEnvironment.
     */
    private long lastKnownAgentShutdownTime;

    private String applicationName = "";
    private String prev_applicationName = "";//Application name read from the instance json file
    private String licenseKey;
    private String[] apmHost;//parsed from a comma separated value
    private boolean isBehindProxy;
    /**
     * Static, so every instance shares the data center resolved last. It is US until a license key
     * is parsed.
     */
    private static DataCenter dataCenter = DataCenter.US;
    /**
     * -1 means no port has been chosen yet; initAgentRuntimeConfig and initAgentInfoValues fill it
     * from their sources in turn.
     */
    private int agentServerPort = -1;

    private String startupLogDir;
    public boolean isKnownDispatcher = false;

    /**
     * Starts as a copy of every conf property. getAgentCollectorSyncConfValues strips it and
     * updateAdditionalAgentConfig replaces its whole contents.
     */
    private Map<String, Object> additionalAgentConfig = new HashMap<String, Object>();//extra configuration synced to the server
    private Map<String, Object> agentUserConfig = new HashMap<String, Object>();

    private boolean captureSqlByReflection = SQL_CAPTURE_USE_REFLECTION_DV;
    /**
     * Raw byte from agent.print.statistics, returned as is by printAgentStatistics.
     */
    private byte printStatistics = 0;
    private int trackerStoreSize = TRANSIENT_ROOTTRACKER_VAULT_SIZE_DV;

    private static final String APMINSIGHT_PKG = "com.calvodex.apminsight.agent";

    /**
     * Stays null if its constructor throws; refreshNow checks for that before use.
     */
    private AgentConfigListener configListener; //Should be initialised after the other configs are initialized.

    private int maxTrackerInSeq = SEQUENCE_BAG_MAX_TRACKER_DV;
    private int maxWebMetricStoreSize = METRICSTORE_METRIC_BUCKET_SIZE_DV;
    private int maxBackgroundMetricStoreSize = METRICSTORE_BG_METRIC_BUCKET_SIZE_DV;
    private int maxDBMetricStoreSize = METRICSTORE_DB_METRIC_BUCKET_SIZE_DV;
    private int maxCustomMetricStoreSize = METRICSTORE_CUSTOM_METRIC_BUCKET_SIZE_DV;
    private int seqTraceStoreSize = 30;

    private boolean isCaptureJmxMetricsEnabled = true;
    private boolean isCaptureJVMMetricsEnabled = true;
    private int jvmPollingInterval = 5;//minutes
    /**
     * initAgentConfValues stores a configured value below 1 as Integer.MAX_VALUE.
     */
    public int threadDumpMaxDepth = 20;
    private String charsetEncoding = "UTF-8";

    private boolean isThreadProfilingEnabled = true;
    private int threadProfilingDuration = 300;
    private int threadSamplingInterval = 60;
    private int threadProfilingInterval = 28800;
    private int topNMethodsToInstrumentCount = 50;
    private int profilingStacktraceDepth = PROFILING_STACKTRACE_DEPTH_DV;

    private boolean isDiagnosticLoggingEnabled = true;

    private boolean isDataCompressionEnabled = true;

    /**
     * Null when auto-detection of drop thresholds is off. Each initAgentConfValues call builds a
     * new one.
     */
    private LRUMap<String, Integer> dropThresholdPerTxn;
    private boolean autoDetectDropThresholdEnabled = true;

    private boolean isSmartPackageFilterEnabled = true;

    private boolean isSmartSamplingEnabled = SMART_SAMPLER_ENABLED_DV;
    private int smartSamplerCPUThreshold = 70; // in percentage
    private int smartSamplerMemoryThreshold = 70; // in percentage

    private boolean captureHostDetails = true;
    private int componentsPerTxnLimit = 15;

    private String distributedTracingId;
    private boolean enableHostLicense = false;
    private boolean useActualHostname = false;
    private boolean forceStopRumInjection = FORCE_STOP_RUM_INJECTION_DV;
    private boolean isCloudDetectionEnabled = CLOUD_DETECTION_ENABLED_DV;
    //content caching
    private boolean isDataCachingEnabled = false;
    /**
     * One hour in milliseconds. It applies when data.retention.time is absent or has an unknown
     * unit.
     */
    private long dataRetentionThreshold = 3600000;
    private boolean trackLoops = TRACK_LOOPS_DV;
    private boolean standardizeMemoryPoolNames = false;
    private boolean shouldRtIncludeAsyncTime = true;
    private boolean identifyTags = true;

    private String tempChecksumURL;
    private String tempDownloadURL;
    private boolean isAppManagerAgent;
    private ProxyConfig proxyConfig;

    private volatile boolean isMidServerEnabled;
    /**
     * initConnectionConfig and loadMidServerCache put the configured primary at index 0. Writers
     * replace the whole array instead of editing it, so readers take one reference at a time.
     */
    private volatile MidServerConfig[] midServers;
    private int midServerRefreshInterval = 60;

    private boolean isDataExporterEnabled = false;
    private boolean isARTEnabled = false;
    private boolean isOldFormatEnabled = true;
    private String dataExporterHost = "localhost";
    private ARTConstants.SpanType artCaptureSpanType = ART_CAPTURE_SPAN_TYPE_DV;
    private int dataExporterStatusPort = DATAEXPORTER_STATUS_PORT_DV;
    private int dataExporterDataPort = DATAEXPORTER_DATA_PORT_DV;

    /**
     * Folder for this instance's conf, info, log and cache files. It falls back to the install dir
     * when the instance JSON names none.
     */
    private File instanceDir;
    /**
     * Names this instance's JSON file under APM_Java_Instances. getValidInstanceKey derives and
     * normalises it.
     */
    private String instanceKey;
    private String agentHomePath = "";
    private boolean isAutoAppNameDetectionEnabled = false;

    private boolean canAppendProfileToAutoDetectedAppName = false;

    private boolean isAddedByOneAgent = false;
    private String serverMonitorKey = "";
    private String autoprofilerVersion = "";
    private String k8sOperatorVersion = "";
    private boolean isBgSequenceAutoDiscoveryEnabled = true;
    private int bgSequenceMaxAnalysisCount = 24;
    private boolean isBgSequencePrintProfileTree = false;
    private String process_uid = "";
    private String process_monitoring_rule_name = "";

    private boolean isAuditModeEnabled = false;
    private boolean isTestByWritingDataEnabled = false;

    /**
     * Set when the license key maps to the private-deployment data center. That case also requires
     * apminsight.domain.
     */
    private boolean isPrivateDeployment = Boolean.FALSE;
    private String privateDeploymentDomain = "";

    /**
     * Runs init first, so logging and the config fields exist before the AgentConfigListener is
     * built with a reference to this object. A failure while building the listener is only logged
     * and leaves configListener null.
     */
    public JavaAgentConfig(JavaAgent javaAgent, String options) throws FatalException {

        init(javaAgent, options);
        try {
            configListener = new AgentConfigListener(this);
        } catch (Throwable th) {
            logger.warn("Unable to initialize AgentConfigListener. Exception: " + th.getMessage());
        }
    }

    /**
     * Startup runs in this order: directories, agent options, instance JSON, config files,
     * logging, credentials and connection settings, tunables, name and drop patterns, then
     * contexts and their stored state. A missing install dir, an unreadable conf, options that
     * fail to parse, an empty license key or host, or an agent whose state is deleted end startup
     * with an exception. Most other problems are only logged.
     */
    public void init(JavaAgent javaAgent, String options) throws RuntimeException, FatalException {
        // The banner is built before logging exists. It is printed to the console, and logged once
        // initLogging has created the logger.
        StringBuilder sb = new StringBuilder("INFO: APM Insight javaagent v");
        sb.append(getAgentFullVersion());
        sb.append(" successfully hooked up with JVM (PID:");
        sb.append(JavaAgentUtil.getJvmProcessId());
        sb.append(')');

        // Without an install dir there is no fallback for the instance dir or the conf files. The
        // message goes to the console because no logger exists yet.
        agentInstallDir = JavaAgentUtil.getAgentInstallDirectory();
        if (agentInstallDir == null) {
            String errMsg = "APM Insight: SEVERE: Unable to find agent installed directory. Try setting path in apminsight.home";
            JavaAgentUtil.print(errMsg);
            throw new FatalException(errMsg);
        }
        // Options become system properties before any step below reads system properties. They
        // therefore win wherever a system property is checked before the conf file.
        if (!StringUtils.isEmptyString(options)) {
            try {
                parseAgentOptions(options);
            } catch (Exception e) {
                throw new RuntimeException("Exception while parsing agent options " + e.getMessage());
            }
        }

        agentHomePath = System.getProperty("apminsight.agent.homepath", System.getenv("APMINSIGHT_AGENT_HOMEPATH"));
        // A configured home path gets a JAVA subfolder, so /opt/apm becomes /opt/apm/JAVA;
        // otherwise the install dir itself is the home. The instance JSON folder and the
        // last-resort log dir sit under this path.
        agentHomePath = !StringUtils.isEmptyString(agentHomePath) ? (agentHomePath + "/JAVA") : agentInstallDir.getAbsolutePath();

        // May set applicationName, agentServerPort and instanceDir from the instance JSON of an
        // earlier run. The install dir serves as instance dir only when this leaves it unset.
        initInstanceFromJson();
        if (instanceDir == null) {
            instanceDir = agentInstallDir;
        }

        Properties agentConfigProp = null;
        try {
            File confFile = new File(getInstanceDir(), "apminsight.conf");
            // An apminsight.conf that exists but can't be read is fatal. So is a missing one
            // inside a directory that can't be entered. A missing file in an accessible directory
            // falls through to the loader.
            if (confFile.exists() && !confFile.canRead()) {
                throw new FatalException("No read permission on " + confFile.getAbsolutePath());
            } else if (!confFile.exists() && confFile.getParentFile() != null && confFile.getParentFile().exists() && !confFile.getParentFile().canExecute()) {
                throw new FatalException("No permission to access directory: " + confFile.getParent());
            }
            agentConfigProp = Utils.getContentAsProps(confFile);
            // background_transaction.conf is loaded into the same Properties object, so its keys
            // join those of apminsight.conf.
            Utils.getContentAsProps(new File(getInstanceDir(), "background_transaction.conf"), agentConfigProp);
            // Every loaded key is also kept in additionalAgentConfig.
            // getAgentCollectorSyncConfValues later strips the local-only keys before the map is
            // sent to the server.
            additionalAgentConfig.putAll((Map) agentConfigProp);
        } catch (SecurityException se) {
            throw new FatalException("Agent doesnt have necessary permissions to read/write apminsight.conf file");
        } catch (IOException e) {
            String errMsg = "Exception occured while loading configuration files from " + getInstanceDir() + "." + e.getMessage();
            throw new FatalException(errMsg);
        }

        // The logger field is null before this call. setAutoConfigurations and every later step
        // log through it, so none of them may move above this line.
        initLogging(agentConfigProp);
        JavaAgentUtil.print(sb.toString() + ". For more information check agent logs located at " + agentConfigProp.getProperty("apminsight.log.dir", agentHomePath));
        logger.info(sb.toString());

        logger.info("JVM started using command: " + System.getProperty("sun.java.command"));

        // If an autoprofiler conf path is set as a system property or in the environment, the
        // agent is marked as added by the autoprofiler. This must happen before
        // initAgentRuntimeConfig, which reads that flag to choose the license source and the
        // application name rules.
        String oneConfFilePath = System.getProperty("autoprofiler.conf.file", System.getenv("APMINSIGHT_AUTOPROFILER_CONF_FILEPATH"));
        if (!StringUtils.isEmptyString(oneConfFilePath)) {
            markAdditionFromOneagent();
        }
        setAutoConfigurations();
        // Keep credentials out of the logged configuration
        Properties loggableConfig = new Properties();
        // The removals act on a copy, so agentConfigProp keeps license.key and proxy.auth.password
        // for the steps below that still read them.
        loggableConfig.putAll(agentConfigProp);
        loggableConfig.remove("license.key");
        loggableConfig.remove("proxy.auth.password");
        logger.log(Level.DEBUG, "APM Insight config: {}", loggableConfig);
        // Credentials, data center, application name, port and connection settings are resolved
        // here. initAgentConfValues runs later and reads the monitor group system property that
        // this call may set from the autoprofiler conf.
        initAgentRuntimeConfig(agentConfigProp);
        initAgentOneTimeConfValues(agentConfigProp);
        // Merge patterns come from the instance dir. The drop patterns below are optional; if
        // reading them fails, the warning is logged and SequenceFilterByName.initialize is
        // skipped.
        SequenceNameChanger.initialize(new File(getInstanceDir(), "transaction_merge_patterns.conf"));
        File confFile = new File(getInstanceDir(), "transaction_drop_patterns.conf");
        if (confFile.exists()) {
            try {
                // One pattern per line becomes a comma-separated list, so a file with the lines
                // /health and /ping is passed on as /health,/ping.
                String dropPatterns = FileUtil.getInstance().readCharacterFile(confFile).replaceAll("\n", ",");
                SequenceFilterByName.initialize(dropPatterns);
            } catch (Exception e) {
                logger.log(Level.WARN, "Error while reading doing drop patterns configurations. Exception: " + e.getMessage());
            }
        }
        contextManager = ContextInfoManager.getInstance();
        // The conf flag is only a starting value. initAgentInfoValues turns it on if an
        // apminsight_monitors folder exists.
        isContextMonitoringEnabled = Boolean.parseBoolean(agentConfigProp.getProperty("context.monitoring.enabled"));
        logger.info("Context based monitoring enabled: " + isContextMonitoringEnabled);
        if (isContextMonitoringEnabled) {
            ContextNameChanger.initialize(new File(instanceDir, "context_naming_patterns.conf"));
        }
        // The default context has the empty name. It must exist before initAgentInfoValues, which
        // fetches it to restore the stored agent id and state.
        contextManager.createContextInfoIfNotExists("", null, null, agentConfigProp);//Create default context:
        initAgentInfoValues(agentConfigProp);
        // The Properties object is passed as a raw Map, and initAgentConfValues may write into it;
        // for example, it puts smart.sampler.enabled=false whenever capture.all.traces is present.
        initAgentConfValues((Map) agentConfigProp);
        ThreadMxBeanUtil.initialize();
    }

    //Set system props which are not controlled by users
    private void setAutoConfigurations() {
        {
            //Expose agent packages to JBoss modules class loaders
            String value = System.getProperty("jboss.modules.system.pkgs");
            // Acts only when the property is already defined and lacks the agent's root package.
            // org.x becomes org.x plus a comma and the root package, an empty value becomes the
            // root package alone, and an undefined property stays undefined.
            if (value != null && !value.contains("com.calvodex"))
            {
                if (!value.equals("")) {
                    value += ",";
                }
                value += "com.calvodex";
                System.setProperty("jboss.modules.system.pkgs", value);
            }
        }
        logger.info("All auto-configurations applied");
    }

    //Set system props from agent options
    private void parseAgentOptions(String options) throws Exception {
        // Options take the form key=value;key2=value2. Each key is looked up in
        // CMDLINE_TO_SYSPROP_MAP and, if mapped, set as that system property. Entries with no '=',
        // an empty value or more than one '=' (such as a=b=c) are skipped, and so are unmapped
        // keys.
        String[] optionsList = options.split(";");
        for (String o : optionsList) {
            String[] thisOption = o.split("=");
            if (thisOption.length == 2 && !StringUtils.isEmptyString(thisOption[1])) {
                String sysProp = CMDLINE_TO_SYSPROP_MAP.get(thisOption[0]);
                if (!StringUtils.isEmptyString(sysProp)) {
                    System.setProperty(sysProp, thisOption[1]);
                }
            }
        }
    }

    /**
     * Chooses the startup log directory and logger while the instance dir may still be temporary.
     * updateLogging later moves output into the instance dir.
     */
    private void initLogging(Properties agentConfigProp) throws FatalException {
        startupLogDir = System.getProperty("apminsight.log.dir", agentConfigProp.getProperty("apminsight.log.dir"));
        // The log dir is taken from the apminsight.log.dir system property, then the conf key,
        // then the instance dir when it differs from the install dir, and finally agentHomePath.
        if (!instanceDir.getAbsolutePath().equals(agentInstallDir.getAbsolutePath()) && StringUtils.isEmptyString(startupLogDir)) {
            startupLogDir = instanceDir.getAbsolutePath();
        }
        startupLogDir = StringUtils.isEmptyString(startupLogDir) ? agentHomePath : startupLogDir;

        LoggingConfig.STARTUP_LOGGER
            .setLogDir(startupLogDir)
            .setLogFileName(constructAndgetLogFileName("startup"))
            .setLogFileNamePattern("apminsight_startup_.*log.*");

        // Console logging replaces the startup file logger only when apminsight.console.logger
        // parses as true, in any letter case. A missing or different value keeps file logging.
        boolean isConsoleLoggingEnabled = agentConfigProp.getProperty("apminsight.console.logger") != null ?
            Boolean.parseBoolean(agentConfigProp.getProperty("apminsight.console.logger")) :
            false;
        loggingConfig = isConsoleLoggingEnabled ?
            LoggingConfig.CONSOLE_LOGGER :
            LoggingConfig.STARTUP_LOGGER;
        String configuredLogLevel = agentConfigProp.getProperty("apminsight.log.level");
        if (!StringUtils.isEmptyString(configuredLogLevel)) {
            // Level.getLevel returns null for an unknown level name, and the logger then keeps its
            // current level.
            Level level = Level.getLevel(configuredLogLevel);
            if (level != null) {
                loggingConfig.setLevel(level);
            }
        }

        // The diagnostic log starts in the same startup dir, with the JVM PID in its file name;
        // updateLogging later points it at the instance dir.
        LoggingConfig.DIAGNOSTIC_LOGGER
            .setLogDir(startupLogDir)
            .setLogFileName("apminsight_agent_diagnostics_" + JavaAgentUtil.getJvmProcessId() + ".log")
            .setLogFileNamePattern("apminsight_agent_diagnostics_.*log.*");
        // Installs the chosen config and publishes the resulting logger both here and on
        // JavaAgent.logger, which other methods in this class use directly.
        AgentLoggingInitializer.getInstance().initialize(loggingConfig);
        logger = loggingConfig.getLogger();
        JavaAgent.logger = logger;
        logger.info("Logging initialized successfully.");
        if (!StringUtils.isEmptyString(agentHomePath)) {
            JavaAgent.logger.info("Agent Java Home Path : " + agentHomePath);
        }
    }

    /**
     * Switches from the startup logger to the agent logger inside the instance dir and keeps the
     * current level. If startup logging went to a different dir, it then copies the conf files
     * from the install dir and moves the startup and diagnostic log files into the instance dir.
     */
    public void updateLogging(String startupLogFile) throws FatalException, IOException {
        File updatedLogDir = getInstanceDir();
        // The instance dir may not exist yet, so it is created before the logger points at it.
        if (!updatedLogDir.exists()) {
            updatedLogDir.mkdirs();
        }
        LoggingConfig.AGENT_LOGGER
            .setLogDir(updatedLogDir.getAbsolutePath())
            .setLogFileName(constructAndgetLogFileName("agent"))
            .setLogFileNamePattern("apminsight_agent_.*log.*");
        LoggingConfig.DIAGNOSTIC_LOGGER.setLogDir(updatedLogDir.getAbsolutePath());
        loggingConfig = LoggingConfig.AGENT_LOGGER;
        // The new logger takes over the level in force now, including any apminsight.log.level
        // that initAgentConfValues applied.
        loggingConfig.setLevel(logger.getLevel());
        AgentLoggingInitializer.getInstance().initialize(loggingConfig);
        logger = loggingConfig.getLogger();
        JavaAgent.logger = logger;
        logger.info("Logging updated to " + loggingConfig.getLoggerName() + " successfully.");

        AgentLoggingInitializer.getInstance().deleteOlderLogs(updatedLogDir);
        // If the startup logs were already written to the instance dir, there is nothing to copy
        // or move.
        if (startupLogDir.equals(getInstanceDir().getAbsolutePath())) {
            return;
        }
        // Conf files are copied from the install dir, not moved, and apminsight.conf also has its
        // permissions changed after the copy. A failed copy is logged for that file and the loop
        // goes on.
        for (String s : ALL_CONF_FILES) {
            File thisFile = new File(agentInstallDir, s);
            if (thisFile.exists()) {
                try {
                    FileUtil.fileCopy(thisFile, new File(updatedLogDir, thisFile.getName()), false);
                    if (s.equals("apminsight.conf")) {
                        FileUtil.changePermissions(new File(updatedLogDir, thisFile.getName()));
                    }
                } catch (IOException e) {
                    JavaAgent.logger.warn("Exception while copying file " + thisFile.getAbsolutePath() + " into instance dir");
                }
            }
        }

        // Walks the rotated file names in order (base, base.1, base.2 and so on), bounded by the
        // larger of the two loggers' file counts. The walk stops at the first missing startup
        // file.
        for (int i = 0; i < Math.max(LoggingConfig.STARTUP_LOGGER.getLogFileCount(), LoggingConfig.DIAGNOSTIC_LOGGER.getLogFileCount()); i++) {
            // With a count of 3 and a base of apminsight_startup_X.log, the names tried are
            // apminsight_startup_X.log, apminsight_startup_X.log.1 and apminsight_startup_X.log.2.
            File thisFile = new File(startupLogDir, LoggingConfig.STARTUP_LOGGER.getLogFileName() + (i >= 1 ? "." + i : ""));
            if (!thisFile.exists()) {
                break;
            }
            try {
                FileUtil.copyAndDelete(thisFile, updatedLogDir, thisFile.getName());
            } catch (IOException e) {
                JavaAgent.logger.warn("Exception while moving startup log file " + thisFile.getAbsolutePath() + " into instance dir");
            }
            thisFile = new File(startupLogDir, LoggingConfig.DIAGNOSTIC_LOGGER.getLogFileName() + (i >= 1 ? "." + i : ""));
            if (thisFile.exists()) {
                try {
                    FileUtil.copyAndDelete(thisFile, updatedLogDir, thisFile.getName());
                } catch (IOException e) {
                    JavaAgent.logger.warn("Exception while moving diagnostic log file " + thisFile.getAbsolutePath() + " into instance dir");
                }
            }
        }
    }

    /**
     * Restores agent identity from apminsight.info files. The instance dir's own file feeds the
     * default context, and each subfolder of apminsight_monitors creates a named context. A
     * FatalException leaves only when the stored state marks the agent as deleted; any other
     * exception is logged at info and the rest of the method is skipped.
     */
    private void initAgentInfoValues(Map agentConfigProp) throws FatalException {
        boolean isAllDeleted = false;
        try {
            File pathToAgentInfo = new File(getInstanceDir(), "apminsight.info");
            Properties agentInfoProp = Utils.getContentAsProps(pathToAgentInfo);
            // An info file recorded with host type DOCKER is not reused, so the default context
            // gets no stored id, state or port from it.
            if (!agentInfoProp.isEmpty() && !"DOCKER".equals(agentInfoProp.getProperty("host.type"))) {
                String id = agentInfoProp.getProperty("agent.id");
                if (!StringUtils.isEmptyString(id)) {
                    ContextInfo defaultContext = contextManager.getDefaultContextInfo();
                    defaultContext.setInstanceID(id, false);
                    try {
                        // A state name that AgentState.getValueOf rejects with
                        // IllegalArgumentException falls back to AGENT_STATE_DV instead of failing
                        // startup.
                        defaultContext.setAgentState(AgentState.getValueOf(agentInfoProp.getProperty("agent.state")));
                    } catch (IllegalArgumentException e) {
                        defaultContext.setAgentState(AGENT_STATE_DV);
                    }
                    if (!StringUtils.isEmptyString(agentInfoProp.getProperty("agent.deleted.time"))) {
                        try {
                            defaultContext.agentMarkedForDeleteTime = Long.parseLong(agentInfoProp.getProperty("agent.deleted.time"));
                        } catch (NumberFormatException e) {
                            JavaAgent.logger.warn("Unable to parse agent marked for delete time from info file. Value found: " + agentInfoProp.getProperty("agent.deleted.time"));
                        }
                    }
                    if (!StringUtils.isEmptyString(agentInfoProp.getProperty("agent.shutdown.time"))) {
                        try {
                            lastKnownAgentShutdownTime = Long.parseLong(agentInfoProp.getProperty("agent.shutdown.time"));
                            JavaAgent.logger.info("Agent last shutdown time: " + lastKnownAgentShutdownTime);
                            // The value is logged first. A timestamp longer than 13 digits is then
                            // reset to 0, so a 14-digit value is dropped while a 13-digit one is
                            // kept, and getVMEnvironment leaves a 0 out.
                            if (Long.toString(lastKnownAgentShutdownTime).length() > 13) {
                                lastKnownAgentShutdownTime = 0L;
                            }
                        } catch (NumberFormatException e) {
                            JavaAgent.logger.warn("Unable to parse agent shutdown time from info file. Value found: " + agentInfoProp.getProperty("agent.shutdown.time"));
                        }
                    }
                    if (!StringUtils.isEmptyString(agentInfoProp.getProperty("agent.server.port"))) {
                        // This port overrides whatever initInstanceFromJson or
                        // initAgentRuntimeConfig chose, because this method runs later in init. A
                        // non-numeric value throws NumberFormatException into the outer catch,
                        // which also skips the context scan below.
                        agentServerPort = Integer.valueOf(agentInfoProp.getProperty("agent.server.port"));
                        JavaAgent.logger.info("Agent server port read from info file: " + agentServerPort);
                    }
                    JavaAgent.logger.info("Initializing the default context " + defaultContext.toString());
                    // isAllDeleted starts from the default context and is then ANDed with each
                    // named context, so a single live context keeps startup going.
                    isAllDeleted = defaultContext.isDeleted();
                }
            }
            // An existing apminsight_monitors folder is enough to turn context monitoring on,
            // overriding a false conf flag.
            File contextHome = new File(getInstanceDir() + File.separator + "apminsight_monitors");
            if (contextHome.exists()) {
                isContextMonitoringEnabled = true;
                File[] contexts = contextHome.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    });
                for (File context : contexts) {
                    agentInfoProp = Utils.getContentAsProps(new File(context, "apminsight.info"));
                    if (!agentInfoProp.isEmpty()) {
                        String id = agentInfoProp.getProperty("agent.id");
                        if (!StringUtils.isEmptyString(id)) {
                            // Folder shop becomes context /shop. writeAgentInfo drops the leading
                            // slash again to choose where that context's file is written.
                            ContextInfo contextInfo = contextManager.createContextInfoIfNotExists("/" + context.getName(), id.trim(), agentInfoProp.getProperty("agent.state"), (Map) agentConfigProp);
                            if (!StringUtils.isEmptyString(agentInfoProp.getProperty("agent.deleted.time"))) {
                                try {
                                    contextInfo.agentMarkedForDeleteTime = Long.parseLong(agentInfoProp.getProperty("agent.deleted.time"));
                                } catch (NumberFormatException e) {
                                }
                            }
                            JavaAgent.logger.info("Initializing the context" + contextInfo.toString());
                            isAllDeleted &= contextInfo.isDeleted();
                        }
                    }
                }
            }
            if (isAllDeleted) {
                String msg = "Agent is in deleted state. Agent Initialization Aborted!";
                logger.log(Level.FATAL, msg);
                throw new FatalException(msg);
            }
        } catch (FatalException fe) {
            throw fe;
        } catch (Exception e) {
            JavaAgent.logger.info("Exception while initializing agent info values. " + e.getMessage());
        }
    }

    /**
     * Before the agent is verified, this resolves credentials and identity: the license key from
     * the autoprofiler conf or the usual sources, its decryption, the app-manager variant, the
     * distributed tracing id, the data center and private domain, the application name, the agent
     * server port and two host flags. Connection settings and conf encryption run on every call,
     * verified or not.
     */
    public void initAgentRuntimeConfig(Properties agentConfigProp) {
        if (!agentVerified) {
            // Slots 0 and 1 receive the autoprofiler start time and agent id. Otherwise they stay
            // null, and decryptString receives them either way.
            String[] encryptionKeys = new String[2];
            Properties oneConfProps = null;
            if (isAddedByOneAgent) {
                String oneConfFilePath = System.getProperty("autoprofiler.conf.file", System.getenv("APMINSIGHT_AUTOPROFILER_CONF_FILEPATH"));
                oneConfProps = getOneAgentProps(oneConfFilePath);
            }
            if (oneConfProps != null) {
                readOneAgentConfProperties(oneConfProps, agentConfigProp, encryptionKeys);
            } else {
                licenseKey = getLicenseKeyFromSources(agentConfigProp);
            }
            // If no source gives a key, startup aborts with a RuntimeException that init does not
            // catch.
            if (StringUtils.isEmptyString(licenseKey)) {
                logger.log(Level.FATAL, "Valid value for key \"{}\" must be set.", "license.key");
                throw new RuntimeException("license.key found empty after attempting read from all sources.");
            }
            licenseKey = StringUtils.efficientTrim(licenseKey);

            try{
                // If decryption fails, that is logged only at debug level and the trimmed key is
                // used as it is.
                licenseKey = SecurityUtil.decryptString(licenseKey,encryptionKeys[0], encryptionKeys[1]);
            } catch (Exception e) {
                logger.debug("Decryption failed : "+ e.getMessage());
            }
            // A key starting with APMI_ turns on app-manager mode. That mode turns off compression
            // and tag identification and turns on memory pool name standardisation;
            // initAgentConfValues, which runs later, can still change these three.
            if (licenseKey.startsWith("APMI_")) {
                isAppManagerAgent = true;
                isDataCompressionEnabled = false;
                standardizeMemoryPoolNames = true;
                identifyTags = false;
                // Such a key must be APMI_ followed by exactly 64 hex digits, 69 characters in
                // all; any other form aborts startup.
                if (!licenseKey.matches("^APMI_[A-Fa-f0-9]{64}$")) {
                    logger.log(Level.FATAL, "Invalid license key provided. Kindly provide correct one");
                    throw new RuntimeException("license.key property is invalid.");
                }
            }
            // generateDTId returns an already set id unchanged, so the id is computed once per
            // object.
            distributedTracingId = generateDTId();
            // The data center is derived from the license key and stored in the static field
            // shared by every instance.
            dataCenter = JavaAgentUtil.getDataCenter(licenseKey);
            if(dataCenter == DataCenter.PD) {
                isPrivateDeployment = true;
                logger.info("This instance is on private deployment.");
                // The domain comes from the conf first, then the system property, then an
                // environment variable with the same dotted name.
                privateDeploymentDomain = agentConfigProp.getProperty("apminsight.domain", System.getProperty("apminsight.domain", System.getenv("apminsight.domain")));
                if(StringUtils.isEmptyString(privateDeploymentDomain)){
                    logger.log(Level.FATAL,"Valid value for key \"{}\" must be set.", "apminsight.domain");
                    throw new RuntimeException("apminsight.domain property must be set for private deployment.");
                }
                dataCenter.setDomain(privateDeploymentDomain);
                logger.info("Private deployment collector url: "+ dataCenter.getCollectorDomain());
            }
            // The apminsight.application.name system property wins when the agent was added by the
            // autoprofiler or when the instance JSON gave no name. Otherwise an existing name is
            // kept, and the conf value is used only while the name is still empty.
            if (!StringUtils.isEmptyString(System.getProperty("apminsight.application.name")) && (isAddedByOneAgent || StringUtils.isEmptyString(applicationName))) {
                applicationName = System.getProperty("apminsight.application.name");
                if (!StringUtils.isEquals(prev_applicationName, applicationName)) {
                    logger.info("Application name is updated from " + prev_applicationName + " to " + applicationName);
                }
            } else if (StringUtils.isEmptyString(applicationName)) {
                applicationName = agentConfigProp.getProperty("application.name");
                // Under the autoprofiler the stock name My Application counts as no name.
                // setConfigsBeforeConnect can then detect one, because markAdditionFromOneagent
                // turned detection on.
                if (isAddedByOneAgent && "My Application".equals(applicationName)) {
                    applicationName = "";
                }
            }
            // When the instance JSON gave no port, the sources are the system property, then
            // APMINSIGHT_PORT, then the conf file. A value that won't parse falls through to the
            // next source.
            if (agentServerPort == -1) {
                String portValue = System.getProperty("apminsight.agent.server.port", System.getenv("APMINSIGHT_PORT"));
                if (!StringUtils.isEmptyString(portValue)) {
                    try {
                        agentServerPort = Integer.parseInt(portValue);
                    } catch (NumberFormatException e) {
                        JavaAgent.logger.warn("Invalid agent server port provided: " + portValue + ".Checking for valid port from conf file.");
                    }
                }
            }
            if (agentServerPort == -1) {
                String portValue = agentConfigProp.getProperty("agent.server.port");
                if (!StringUtils.isEmptyString(portValue)) {
                    try {
                        agentServerPort = Integer.parseInt(portValue);
                        // A conf value of 8080 counts as not configured and leaves the port at -1.
                        agentServerPort = (agentServerPort == 8080) ? -1 : agentServerPort;
                    } catch (NumberFormatException e) {
                        JavaAgent.logger.warn("Invalid agent server port provided in conf file. Proceeding with default port.");
                    }
                } else {
                    JavaAgent.logger.warn("Agent server port not found in any source. Proceeding with default port.");
                }
            }
            if (agentServerPort != -1) {
                logger.info("Agent Server port: " + agentServerPort);
            }
            // Both flags are read only in this unverified branch; initAgentConfValues never
            // touches them.
            useActualHostname = Boolean.parseBoolean(agentConfigProp.getProperty("use.actual.hostname"));
            enableHostLicense = Boolean.parseBoolean(agentConfigProp.getProperty("hostlicense.apply"));
        }
        // Runs even after verification, so hosts, mid servers and proxy can be read again from
        // fresh properties.
        initConnectionConfig(agentConfigProp);
        // JavaAgentUtil encrypts sensitive values inside apminsight.conf. A failure is logged at
        // warn and startup goes on.
        try {
            // Encrypting javaagent conf file
            JavaAgentUtil.encryptSensitiveData(new File(instanceDir, "apminsight.conf"));
        } catch (Exception ex) {
            logger.log(Level.WARN, "Exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * Checks license.key in the conf, then the apminsight.license.key system property, then an
     * environment variable. The result may be null.
     */
    private String getLicenseKeyFromSources(Properties agentConfigProp) {
        return StringUtils.isEmptyString(agentConfigProp.getProperty("license.key")) ?
            System.getProperty("apminsight.license.key", System.getenv("S247_LICENSE_KEY")) :
            agentConfigProp.getProperty("license.key");
    }

    /**
     * Resolves collector hosts, mid servers and proxy. apmHost falls back to the data center's
     * collector domain only when none of the three host sources is present at all; a source that
     * is present but blank aborts with a RuntimeException.
     */
    void initConnectionConfig(Properties agentConfigProp) {
        //Load default according to data center
        if (!System.getProperties().containsKey("apminsight.apm.host") && !agentConfigProp.containsKey("apm.host") && System.getenv("APMINSIGHT_HOST") == null) {
            apmHost = new String[]{dataCenter.getCollectorDomain()};
        } else {
            // Precedence: system property, then a non-empty APMINSIGHT_HOST, then apm.host from
            // the conf.
            String allHosts = System.getProperty("apminsight.apm.host", !StringUtils.isEmptyString(System.getenv("APMINSIGHT_HOST")) ? System.getenv("APMINSIGHT_HOST") : agentConfigProp.getProperty("apm.host"));
            allHosts = StringUtils.efficientTrim(allHosts);
            if (StringUtils.isEmptyString(allHosts)) {
                logger.log(Level.FATAL, "Valid value for key \"{}\" must be set.", "apm.host");
                throw new RuntimeException("apm.host property must be set.");
            }
            logger.info("apm.host configured: " + allHosts);
            // Comma-separated hosts are split, and each loses one trailing slash, so h1/,h2
            // becomes [h1, h2].
            apmHost = Arrays.stream(allHosts.split(",")).map(host -> host.endsWith("/") ? host.substring(0, host.length() - 1) : host).toArray(String[]::new);
        }
        isMidServerEnabled = Boolean.parseBoolean(agentConfigProp.getProperty("midserver.enabled"));
        if (isMidServerEnabled) {
            String primaryMidServerHost = agentConfigProp.getProperty("midserver.host");
            if (!StringUtils.isEmptyString(primaryMidServerHost)) {
                int primaryMidServerPort;
                try {
                    // A missing port uses MID_SERVER_PORT_DV. A non-numeric one also falls back to
                    // it, with a warning.
                    primaryMidServerPort = Integer.parseInt(agentConfigProp.getProperty("midserver.port", String.valueOf(MID_SERVER_PORT_DV)));
                } catch (NumberFormatException e) {
                    logger.warn("Invalid mid server port value. Using default: 3128");
                    primaryMidServerPort = MID_SERVER_PORT_DV;
                }
                // Only ports 1 to 65535 are accepted. A value such as 0 or 70000 turns the mid
                // server off for this run instead of failing startup.
                if (primaryMidServerPort > 0 && primaryMidServerPort <= 65535) {
                    // The configured host goes first, with http as its protocol;
                    // getPrimaryMidServerConfig reads index 0.
                    midServers = new MidServerConfig[]{new MidServerConfig(primaryMidServerHost, primaryMidServerPort, "http")};
                } else {
                    logger.warn("Invalid mid server port provided: " + primaryMidServerPort + ". Disabling communication through mid server.");
                    isMidServerEnabled = false;
                }
            } else {
                JavaAgent.logger.warn("Mid server host not configured. Disabling communication through mid server.");
                isMidServerEnabled = false;
            }

            if (isMidServerEnabled) {
                // Servers cached from an earlier run are added after the primary, so the primary
                // must be set before this call.
                loadMidServerCache();
            }
        }
        // A proxy URL from a system property or the environment turns proxy use on, whatever
        // behind.proxy says in the conf.
        isBehindProxy = (System.getProperty("apminsight.agent.proxy", System.getenv("APMINSIGHT_PROXY_URL")) != null)
            ? true : Boolean.parseBoolean(agentConfigProp.getProperty("behind.proxy"));
        if (isBehindProxy) {
            try {
                String proxyStr = System.getProperty("apminsight.agent.proxy", System.getenv("APMINSIGHT_PROXY_URL"));
                if (!StringUtils.isEmptyString(proxyStr)) {
                    int toBeIgnored = proxyStr.indexOf("://");
                    proxyStr = toBeIgnored > -1 ? proxyStr.substring(toBeIgnored + 3) : proxyStr;
                    String[] info = proxyStr.split("@");
                    if (info.length > 1) {
                        String[] user = info[0].split(":");
                        String[] host = info[1].split(":");
                        proxyConfig = new ProxyConfig(host[0], host[1], user[0], user[1]);
                    } else {
                        String[] host = info[0].split(":");
                        proxyConfig = new ProxyConfig(host[0], host[1], "", "");
                    }
                } else {
                    // For conf-based settings the password is passed to decryptString together
                    // with the license key. A null result or an exception keeps the stored text.
                    String pswd = agentConfigProp.getProperty("proxy.auth.password", "");
                    try{
                        String plainText = SecurityUtil.decryptString(pswd, licenseKey, null);
                        pswd = plainText !=null ? plainText : pswd;
                    } catch (Exception e) {
                        /** do nothing case**/
                    }
                    proxyConfig = new ProxyConfig(agentConfigProp.getProperty("proxy.server.host"), agentConfigProp.getProperty("proxy.server.port"), agentConfigProp.getProperty("proxy.auth.username", "") , pswd);
                }
            } catch (Exception e) {
                logger.warn("Ignoring Proxy details. "+e.getMessage());
                isBehindProxy = false;
            }
        }
    }

    /**
     * Applies tunables from a key map: once from init with the conf properties, and again from
     * reinit with agentUserConfig. A key changes its field only when present, so absent keys keep
     * their current values; numbers that won't parse mostly keep the previous value and log a
     * warning. The method also writes into the map it receives and into additionalAgentConfig.
     */
    void initAgentConfValues(Map<String, Object> agentConfig) throws RuntimeException {
        // AsyncTracerService reads the same map first, before any key below is applied.
        AsyncTracerService.getInstance().init(agentConfig);
        Object tempVar = null;
        if ((tempVar = agentConfig.get("diagnostic.logging.enabled")) != null) {
            isDiagnosticLoggingEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("audit.mode.enabled")) != null) {
            isAuditModeEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("test.writing.data.enabled")) != null) {
            isTestByWritingDataEnabled = Boolean.parseBoolean(tempVar.toString());
            JavaAgent.logger.info("Test by writing data enabled: " + isTestByWritingDataEnabled);
        }
        if ((tempVar = agentConfig.get("checksum.fetch.url")) != null) {
            tempChecksumURL = tempVar.toString().trim();
        }
        if ((tempVar = agentConfig.get("agent.download.url")) != null) {
            tempDownloadURL = tempVar.toString().trim();
        }
        if ((tempVar = agentConfig.get("data.compression.enabled")) != null) {
            isDataCompressionEnabled = Boolean.parseBoolean(tempVar.toString());
            logger.info("Data Compression enabled: " + isDataCompressionEnabled);
        }
        if ((tempVar = agentConfig.get("agent.polling.interval")) != null) {
            try {
                agentPollingInterval = Integer.parseInt(tempVar.toString());
                // Values under 60 seconds are raised to 60. The log line shows whole minutes, so
                // 150 is logged as 2 minute(s).
                agentPollingInterval = agentPollingInterval < 60 ? 60 : agentPollingInterval;
                logger.log(Level.INFO, "Agent Polling Interval set to " + agentPollingInterval / 60 + " minute(s)");
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "agent.polling.interval", agentPollingInterval);
            }
        }
        if ((tempVar = agentConfig.get("old.format.enabled")) != null) {
            isOldFormatEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("capture.all.traces")) != null) {
            isARTEnabled = Boolean.parseBoolean(tempVar.toString());
            logger.info("ART Enabled: " + isARTEnabled);
            // Writing false into the map before the smart.sampler.enabled check below makes ART
            // override any smart sampler setting in the same map, whether capture.all.traces is
            // true or false.
            agentConfig.put("smart.sampler.enabled", false); /* Disabling Smart sampling before applying ART config */
        }
        if ((tempVar = agentConfig.get("art.capture.span.type")) != null) {
            // valueOf needs the exact name of a SpanType constant. Any other value throws
            // IllegalArgumentException out of this method, which has no catch for it.
            artCaptureSpanType = ARTConstants.SpanType.valueOf(tempVar.toString());
            logger.info("ART configured to capture: " + artCaptureSpanType.name());
        }
        if ((tempVar = agentConfig.get("data.exporter.enabled")) != null) {
            isDataExporterEnabled = Boolean.parseBoolean(tempVar.toString());
            logger.info("Data exporter enabled: " + isDataExporterEnabled);
        }
        // Host and ports are read only while the exporter is enabled, whether by this call or an
        // earlier one. A bad port resets to its default instead of keeping the previous value.
        if (isDataExporterEnabled) {
            if ((tempVar = agentConfig.get("data.exporter.host")) != null) {
                dataExporterHost = tempVar.toString().trim();
            }
            if ((tempVar = agentConfig.get("data.exporter.status.port")) != null) {
                try {
                    dataExporterStatusPort = Integer.parseInt(tempVar.toString());
                } catch (Exception e) {
                    dataExporterStatusPort = DATAEXPORTER_STATUS_PORT_DV;
                }
            }
            if ((tempVar = agentConfig.get("data.exporter.data.port")) != null) {
                try {
                    dataExporterDataPort = Integer.parseInt(tempVar.toString());
                } catch (Exception e) {
                    dataExporterDataPort = DATAEXPORTER_DATA_PORT_DV;
                }
            }
        }
        if ((tempVar = agentConfig.get("smart.sampler.enabled")) != null) {
            isSmartSamplingEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("smart.sampler.cpuThreshold")) != null) {
            try {
                smartSamplerCPUThreshold = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "smart.sampler.cpuThreshold", smartSamplerCPUThreshold);
            }
        }
        if ((tempVar = agentConfig.get("smart.sampler.usedMemoryThreshold")) != null) {
            try {
                smartSamplerMemoryThreshold = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "smart.sampler.usedMemoryThreshold", smartSamplerMemoryThreshold);
            }
        }
        if ((tempVar = agentConfig.get("sequence.bag.max.tracker")) != null) {
            try {
                maxTrackerInSeq = Integer.parseInt(tempVar.toString());
            } catch (Exception ne) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "sequence.bag.max.tracker", maxTrackerInSeq);
            }
        }
        if ((tempVar = agentConfig.get("agent.print.statistics")) != null) {
            try {
                printStatistics = Byte.parseByte(tempVar.toString());
            } catch (Exception ne) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "agent.print.statistics", printStatistics);
            }
        }
        if ((tempVar = agentConfig.get("transient.rootracker.vault.size")) != null) {
            try {
                trackerStoreSize = Integer.parseInt(tempVar.toString());
                // The accepted range is 0 to 1000 inclusive. 1500 or -1 fall back to
                // TRANSIENT_ROOTTRACKER_VAULT_SIZE_DV, while a non-number keeps the previous
                // value.
                trackerStoreSize = ((trackerStoreSize <= 1000 && trackerStoreSize >= 0) ? trackerStoreSize : TRANSIENT_ROOTTRACKER_VAULT_SIZE_DV);
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "transient.rootracker.vault.size", trackerStoreSize);
            }
        }
        if ((tempVar = agentConfig.get("metricstore.metric.bucket.size")) != null) {
            try {
                maxWebMetricStoreSize = Integer.parseInt(tempVar.toString());
            } catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "metricstore.metric.bucket.size", maxWebMetricStoreSize);
            }
        }
        if ((tempVar = agentConfig.get("metricstore.bgmetric.bucket.size")) != null) {
            try {
                maxBackgroundMetricStoreSize = Integer.parseInt(tempVar.toString());
            } catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "metricstore.bgmetric.bucket.size", maxBackgroundMetricStoreSize);
            }
        }
        if ((tempVar = agentConfig.get("metricstore.dbmetric.bucket.size")) != null) {
            try {
                maxDBMetricStoreSize = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "metricstore.dbmetric.bucket.size", maxDBMetricStoreSize);
            }
        }
        if ((tempVar = agentConfig.get("metricstore.custom.metric.bucket.size")) != null) {
            try {
                maxCustomMetricStoreSize = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "metricstore.custom.metric.bucket.size", maxCustomMetricStoreSize);
            }
        }
        if ((tempVar = agentConfig.get("transaction.tracestore.size")) != null) {
            try {
                seqTraceStoreSize = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "transaction.tracestore.size", seqTraceStoreSize);
            }
        }
        if ((tempVar = agentConfig.get("sql.capture.use_reflection")) != null) {
            captureSqlByReflection = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("capture.jmx.metrics")) != null) {
            isCaptureJmxMetricsEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("jvm.polling.interval")) != null) {
            try {
                jvmPollingInterval = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "jvm.polling.interval", jvmPollingInterval);
            }
        }
        if ((tempVar = agentConfig.get("capture.jvm.metrics")) != null) {
            isCaptureJVMMetricsEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("thread.dump.maxdepth")) != null) {
            try {
                threadDumpMaxDepth = Integer.parseInt(tempVar.toString());
                // A depth of zero or less is stored as Integer.MAX_VALUE.
                if (threadDumpMaxDepth < 1) {
                    threadDumpMaxDepth = Integer.MAX_VALUE;
                }
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "thread.dump.maxdepth", threadDumpMaxDepth);
            }
        }
        if ((tempVar = agentConfig.get("webtransaction.encoding.charset")) != null) {
            try {
                // An unsupported charset name is ignored without a message. Only an illegal name,
                // which makes isSupported throw, logs the warning.
                if (Charset.isSupported(tempVar.toString())) {
                    charsetEncoding = tempVar.toString();
                }
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "webtransaction.encoding.charset", charsetEncoding);
            }
        }
        if ((tempVar = agentConfig.get("apminsight.log.level")) != null) {
            // The level name is upper-cased first, so debug and DEBUG both work.
            logger.setLevel(tempVar.toString().toUpperCase());
        }
        if ((tempVar = agentConfig.get("transaction.tracker.drop.threshold.autodetect")) != null) {
            autoDetectDropThresholdEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        // The map is built with 25 as its size argument, and a new one is built on every call, so
        // reinit discards the thresholds learned so far. With detection off the map is null, and
        // getDropThreshold then returns null.
        if (autoDetectDropThresholdEnabled) {
            dropThresholdPerTxn = new LRUMap<String, Integer>(25);
        } else {
            dropThresholdPerTxn = null;
        }
        if ((tempVar = agentConfig.get("thread.profiling.enabled")) != null) {
            isThreadProfilingEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("thread.profiling.duration")) != null) {
            try {
                threadProfilingDuration = Integer.parseInt(tempVar.toString());
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "thread.profiling.duration", threadProfilingDuration);
            }
        }
        if ((tempVar = agentConfig.get("thread.sampling.interval")) != null) {
            try {
                threadSamplingInterval = Integer.parseInt(tempVar.toString());
                if (threadSamplingInterval < 60) {
                    //Sampling too low, hence resetting it to 60
                    threadSamplingInterval = 60;
                    logger.log(Level.WARN, "Thread Sampling interval is too low, this may affect your application performance. Setting it to 60");
                }
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "thread.sampling.interval", threadSamplingInterval);
            }
        }
        if ((tempVar = agentConfig.get("thread.profiling.interval")) != null) {
            try {
                threadProfilingInterval = Integer.parseInt(tempVar.toString());
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "thread.profiling.interval", threadProfilingInterval);
            }
        }

        if ((tempVar = agentConfig.get("profiling.top.method.count")) != null) {
            try {
                topNMethodsToInstrumentCount = Integer.parseInt(tempVar.toString());
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "profiling.top.method.count", topNMethodsToInstrumentCount);
            }
        }

        if ((tempVar = agentConfig.get("profiling.stacktrace.depth")) != null) {
            try {
                profilingStacktraceDepth = Integer.parseInt(tempVar.toString());
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "profiling.stacktrace.depth", profilingStacktraceDepth);
            }
        }

        if ((tempVar = agentConfig.get("smart.package.filter.enabled")) != null) {
            isSmartPackageFilterEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("capture.externalcalls.hostdetails")) != null) {
            captureHostDetails = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("transaction.component.store.size")) != null) {
            try {
                componentsPerTxnLimit = Integer.parseInt(tempVar.toString());
            } catch (Throwable th) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "transaction.component.store.size", componentsPerTxnLimit);
            }
        }
        if ((tempVar = agentConfig.get("vulnerable.dependencies.check.enabled")) != null) {
            // This key is not stored here; its value goes straight to JarCollector.
            JarCollector.getInstance().setIsCollectionEnabled(Boolean.parseBoolean(tempVar.toString()));
        }
        if((tempVar = agentConfig.get("forcestop.rum.injection")) != null) {
            forceStopRumInjection = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("cloud.detection.enabled")) != null) {
            isCloudDetectionEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("transaction.trace.track.loop")) != null) {
            trackLoops = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("rt.include.async.time")) != null) {
            shouldRtIncludeAsyncTime = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("data.retention")) != null) {
            isDataCachingEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("data.retention.time")) != null) {
            // Turns a value such as 2H into milliseconds; see setDataRetentionThreshold for the
            // accepted units.
            setDataRetentionThreshold(tempVar.toString());
        }

        if ((tempVar = agentConfig.get("auto.appname.enabled")) != null) {
            isAutoAppNameDetectionEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("append.profile.autoappname")) != null) {
            canAppendProfileToAutoDetectedAppName = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("identify.tags")) != null) {
            identifyTags = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("standardize.memory.pools")) != null) {
            standardizeMemoryPoolNames = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("autodiscover.bgtransactions.enabled")) != null) {
            isBgSequenceAutoDiscoveryEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        if ((tempVar = agentConfig.get("autodiscover.bgtransactions.maxcycles")) != null) {
            try {
                bgSequenceMaxAnalysisCount = Integer.parseInt(tempVar.toString());
            } catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "autodiscover.bgtransactions.maxcycles", bgSequenceMaxAnalysisCount);
            }
        }
        if ((tempVar = agentConfig.get("autodiscover.bgtransactions.printtree")) != null) {
            isBgSequencePrintProfileTree = Boolean.parseBoolean(tempVar.toString());
        }

        // Monitor group precedence: the system property, which readOneAgentConfProperties may have
        // set, then application.group.name in the map, then APMINSIGHT_MONITOR_GROUP. An empty
        // result adds nothing.
        tempVar = System.getProperty("site24x7.monitor.group", (String) agentConfig.get("application.group.name"));
        tempVar = StringUtils.isEmptyString((String) tempVar) ? System.getenv("APMINSIGHT_MONITOR_GROUP") : tempVar;
        if (!StringUtils.isEmptyString((String) tempVar)) {
            additionalAgentConfig.put("application.group.name", (String) tempVar);
        }
        // Tags follow the same order: system property, then tags in the map, then APMINSIGHT_TAGS.
        tempVar = System.getProperty("site24x7.tags", (String) agentConfig.get("tags"));
        tempVar = StringUtils.isEmptyString((String) tempVar) ? System.getenv("APMINSIGHT_TAGS") : tempVar;

        try {
            Map<String, String> tagValues = new HashMap<String, String>();
            if (!StringUtils.isEmptyString((String) tempVar)) {
                String[] tags = tempVar.toString().split(",");
                for (String tag : tags) {
                    // Each tag splits at its first colon only, so env:prod,url:a:b gives
                    // {env=prod, url=a:b}. A tag with no colon throws inside the try, and the
                    // catch removes tags from additionalAgentConfig entirely.
                    String[] keyValue = tag.split(":", 2);
                    tagValues.put(keyValue[0], keyValue[1]);
                }
                additionalAgentConfig.put("tags", tagValues);
            }
        } catch (Exception e) {
            logger.warn("Error while processing tags value. Exception: " + e.getMessage());
            additionalAgentConfig.remove("tags");
        }
    }

    /**
     * Reads custom_instrumentation.conf into a map from class to methods that is sent to the
     * server, and passes exclude.packages to InstrumentationFilter. In this file it is called only
     * from init. A failure in either part is logged and the other part still runs.
     */
    void initAgentOneTimeConfValues(Map agentConfigProp) {
        try {
            File customInstrumentationConf = new File(getInstanceDir(), "custom_instrumentation.conf");
            // Each key is a slash-separated class name, and each value a method list with an
            // optional component after a colon.
            Map<String, String> props = (Map<String, String>) (Map) Utils.getContentAsProps(customInstrumentationConf);
            if (!props.isEmpty()) {
                Map<String, Map<String, String>> customInstrumentation = new HashMap<String, Map<String, String>>();
                for (Map.Entry<String, String> entry : props.entrySet()) {
                    // Classes under the agent's own package or under com/amazonaws are skipped and
                    // never sent.
                    if (entry.getKey().matches("com/calvodex/apminsight/agent.*|com/amazonaws.*")) {
                        continue;
                    }
                    Map<String, String> methodsMap = new HashMap<String, String>();
                    // Whitespace is removed before splitting, so " doA, doB : DB " becomes
                    // doA,doB:DB, which maps both doA and doB to component DB.
                    String[] methodComponent = entry.getValue().replaceAll("\\s+", "").split(":");
                    // Without a colon the component is DEFAULT.
                    String component = methodComponent.length > 1 ? methodComponent[1] : "DEFAULT";
                    if (methodComponent.length > 0) {
                        for (String method : methodComponent[0].split(",")) {
                            // An empty item means every method, as with :DB, an empty value or a
                            // list such as doA,,doB. The map is reset to a single * entry for the
                            // component and the loop stops.
                            if (method.equals("")) {
                                method = "*";
                                methodsMap.clear();
                                methodsMap.put(method, component);
                                break;
                            }
                            methodsMap.put(method, component);
                        }
                    } else {
                        // Reached for a value that is only a colon, since split then yields no
                        // parts. Every method maps to DEFAULT.
                        methodsMap.put("*", "DEFAULT");
                    }
                    customInstrumentation.put(entry.getKey(), methodsMap);
                }
                if (!customInstrumentation.isEmpty()) {
                    additionalAgentConfig.put("custom.instrumentation", customInstrumentation);
                    logger.info("Custom Instrumentation configurations read and ready to sent to server. " + customInstrumentation);
                } else {
                    // Here the file held only skipped classes, and it is deleted from the instance
                    // dir.
                    logger.info("No custom instrumentation configured removing the stock conf file.");
                    customInstrumentationConf.delete();
                }
            }
        } catch (Throwable th) {
            logger.log(Level.WARN, "Error in initializing custom package instrumentation", th);
        }
        try {
            // The exclusion pattern is updated only for a non-empty value.
            String excludePackages = (String) agentConfigProp.get("exclude.packages");
            if (!StringUtils.isEmptyString(excludePackages)) {
                InstrumentationFilter.updateExclusionPattern(excludePackages);
            }
        } catch (Exception e) {
            logger.log(Level.WARN, "Exception in updating exclude patterns.", e);
        }
    }

    /**
     * Takes the last 12 characters of the license key, so a key ending in ...0123456789ab yields
     * 0123456789ab. A null key, or one shorter than 12 characters, gives null. Once set, the value
     * is not computed again, even after updateNewLicenseKey.
     */
    private String generateDTId() {
        if (distributedTracingId == null) {
            if (licenseKey == null || licenseKey.length() < 12) {
                distributedTracingId = null;
            } else {
                distributedTracingId = licenseKey.substring(licenseKey.length() - 12);
            }
        }
        return distributedTracingId;
    }

    /**
     * Collects install path, version, OS, JVM, runtime and memory details into a map that keeps
     * insertion order, and logs some of them. Each of the three groups has its own guard, so a
     * failure in one keeps the entries already added by the others.
     */
    public Map<String, Object> getVMEnvironment() {
        Map<String, Object> vmEnv = new LinkedHashMap<String, Object>();
        vmEnv.put("Agent Install Path", agentInstallDir.getAbsolutePath());
        vmEnv.put("Agent Version", getAgentFullVersion());
        if (lastKnownAgentShutdownTime != 0) {
            vmEnv.put("agent.shutdown.time", lastKnownAgentShutdownTime);
        }

        try {
            vmEnv.put("OS", System.getProperty("os.name"));
            vmEnv.put("OS Version", System.getProperty("os.version"));
            vmEnv.put("OS Arch", System.getProperty("os.arch"));
            vmEnv.put("Application Server", EnvironmentIdentifier.getAppServer().toString());
            vmEnv.put("JVM Name", System.getProperty("java.vm.name"));
            vmEnv.put("JVM Version", System.getProperty("java.vm.version"));
            vmEnv.put("Java Vendor", System.getProperty("java.vendor"));
            vmEnv.put("Java Version", System.getProperty("java.version"));
            logger.info("Java Version: " + System.getProperty("java.version"));
            vmEnv.put("Java Home", System.getProperty("java.home"));
            vmEnv.put("Class Version", System.getProperty("java.class.version"));
            vmEnv.put("IP", HostNameUtil.getIPAddresses());
            vmEnv.put("Classpath", System.getProperty("java.class.path"));
            logger.info("Classpath: " + System.getProperty("java.class.path"));
            logger.info("Library Path: " + System.getProperty("java.library.path"));
        } catch (Throwable th) {
            logger.log(Level.WARN, "JavAgentConfig - Failed to collect jvm information. " + th);
        }

        try {
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            // Boot class path is only logged for class versions below 53 (Java 9)
            double classVersion = Double.parseDouble(System.getProperty("java.class.version"));
            if (classVersion < 53.0) {
                logger.info("Boot Classpath: " + runtimeMXBean.getBootClassPath());
            }
            // JVM arguments go through SensitiveDataMasker with its sensitive-key pattern before
            // they are stored or logged.
            List<String> jvmArgs = SensitiveDataMasker.formatJavaArgs(runtimeMXBean.getInputArguments(), SensitiveDataMasker.PROPS_SENSITIVE_KEY_PATTERN);
            vmEnv.put("Java Arguments", jvmArgs);
            logger.info("Java Arguments: " + jvmArgs);
            vmEnv.put("Application Starttime", runtimeMXBean.getStartTime());
            // The part before @ in the RuntimeMXBean name is taken as the PID.
            vmEnv.put("Jvm PID", runtimeMXBean.getName().split("@")[0]);
        } catch (Throwable th) {
            logger.log(Level.WARN, "JavaAgentConfig - Failed to get runtime information.", th);
        }

        try {
            MemoryUsage heapMemoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            // JavaAgentUtil converts the sizes to megabytes. getMax reports -1 when the pool has
            // no defined maximum.
            vmEnv.put("Heap Initial", JavaAgentUtil.convertBytesToMB(heapMemoryUsage.getInit()));
            vmEnv.put("Heap Maximum", JavaAgentUtil.convertBytesToMB(heapMemoryUsage.getMax()));

            MemoryUsage nonHeapMemoryUsage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
            vmEnv.put("Non-Heap Initial", JavaAgentUtil.convertBytesToMB(nonHeapMemoryUsage.getInit()));
            vmEnv.put("Non-Heap Maximum", JavaAgentUtil.convertBytesToMB(nonHeapMemoryUsage.getMax()));
        } catch (Throwable th) {
            logger.log(Level.WARN, "JavaAgentConfig - Failed to get heap/nonheap memory information.", th);
        }

        // The string form of the map is kept near 25000 characters. The classpath is dropped first
        // and, if it is still too long, the JVM arguments; the other entries stay however long
        // they are.
        if (vmEnv.toString().length() > 25000) {
            vmEnv.remove("Classpath");
            if (vmEnv.toString().length() > 25000) {
                vmEnv.remove("Java Arguments");
            }
        }
        return vmEnv;
    }

    /**
     * Returns the settings to sync with the server. While apminsight.conf exists and the map still
     * holds license.key, the credential, connection, logging and host keys are removed first. An
     * empty result then yields null; otherwise the listener's last modified time is added. Without
     * a conf file the map is returned unchanged.
     */
    public Map<String, Object> getAgentCollectorSyncConfValues() {
        if ((new File(getInstanceDir(), "apminsight.conf")).exists()) {
            // license.key marks the map as still holding raw conf content. Once it is removed,
            // later calls skip this block.
            if (additionalAgentConfig.containsKey("license.key")) {
                additionalAgentConfig.remove("license.key");
                additionalAgentConfig.remove("application.name");
                additionalAgentConfig.remove("behind.proxy");
                additionalAgentConfig.remove("proxy.server.host");
                additionalAgentConfig.remove("proxy.server.port");
                additionalAgentConfig.remove("proxy.auth.username");
                additionalAgentConfig.remove("proxy.auth.password");
                additionalAgentConfig.remove("apm.host");
                additionalAgentConfig.remove("apm.port");
                additionalAgentConfig.remove("apm.protocol.https");
                additionalAgentConfig.remove("agent.server.port");
                additionalAgentConfig.remove("apminsight.log.dir");
                additionalAgentConfig.remove("apminsight.log.level");
                additionalAgentConfig.remove("apminsight.console.logger");
                additionalAgentConfig.remove("hostlicense.apply");
                additionalAgentConfig.remove("use.actual.hostname");
                additionalAgentConfig.remove("context.monitoring.enabled");
                additionalAgentConfig.remove("capture.jvm.metrics");
            }
            if (additionalAgentConfig.isEmpty()) {
                return null;
            }
            additionalAgentConfig.put("last.modified.time", configListener.getLastModifiedTime());
        }
        JavaAgent.logger.info("Additional config : " + additionalAgentConfig.toString());
        return additionalAgentConfig;

    }

    /**
     * Saves a context's id, state, agent version and host type as apminsight.info: in the instance
     * dir for the default context, and under apminsight_monitors/<name> for a named one.
     * initAgentInfoValues reads these files at the next start. Nothing is written until the
     * context has an id, and if writing fails the state lives only in memory.
     */
    public void writeAgentInfo(ContextInfo info) {
        if (StringUtils.isEmptyString(info.getInstanceID())) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("agent.id", "" + info.getInstanceID());
        p.setProperty("agent.state", info.getInstanceState().toString());
        p.setProperty("agent.version", getAgentFullVersion());
        p.setProperty("host.type", EnvironmentIdentifier.getHostType());
        // The delete time is stored only for MARKED_FOR_DELETE, matching the agent.deleted.time
        // read at startup.
        if (info.getInstanceState() == AgentState.MARKED_FOR_DELETE) {
            p.setProperty("agent.deleted.time", "" + info.agentMarkedForDeleteTime);
        }

        String contextName = info.getContextName();
        String filePath = getInstanceDir() + File.separator;
        // For context /shop the path becomes <instance dir>/apminsight_monitors/shop/. The default
        // context's empty name keeps the instance dir itself.
        if (!contextName.isEmpty()) {
            filePath += ("apminsight_monitors" + File.separator + contextName.substring(1) + File.separator);
        }

        try {
            File dir = new File(filePath);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            filePath += "apminsight.info";
            Utils.writePropsAsFile(p, filePath);
            logger.info("Agent info successfully updated at " + filePath);

            FileUtil.changePermissions(new File(filePath));
            // The install dir's copy of the info file is deleted only when an info file exists in
            // both places.
            if (new File(agentInstallDir, "apminsight.info").exists() && new File(getInstanceDir(), "apminsight.info").exists()) {
                new File(agentInstallDir, "apminsight.info").delete();
            }
        } catch (SecurityException se) {
            logger.warn("Unable to set user permissions for info file: " + filePath);
        } catch (Throwable ex) {
            logger.warn("Unable to write the agent info at " + filePath + ". Exception: " + ex.getMessage() + "APM Insight will continue to work keeping agent info in memory");
        }
    }

    /**
     * Calls the listener's execute directly and logs anything it throws. It does nothing when the
     * listener could not be created.
     */
    public void refreshNow() {
        if (configListener != null) {
            try {
                configListener.execute();
            } catch (Throwable th) {
                logger.warn("Unable to execute configListener. Exception: " + th.getMessage());
            }
        }
    }

    /**
     * Applies the tunables from agentUserConfig again, the map that updateAgentUserConfig fills.
     * Keys missing there keep their current values, but the drop-threshold map is still rebuilt.
     */
    public void reinit() {
        initAgentConfValues(agentUserConfig);
    }

    public int getAgentPollingInterval() {
        return agentPollingInterval;
    }

    public boolean isProxyEnabled() {
        return isBehindProxy;
    }

    public boolean isMidServerEnabled() {
        return isMidServerEnabled;
    }

    public MidServerConfig[] getMidServers() {
        return midServers;
    }

    /**
     * The volatile array is read once into a local, so the null check, the length check and the
     * index all see the same array even if updateMidServers swaps it at the same time.
     */
    public MidServerConfig getPrimaryMidServerConfig() {
        MidServerConfig[] ms = midServers;
        return (ms != null && ms.length > 0) ? ms[0] : null;
    }

    public int getMidServerRefreshInterval() {
        return midServerRefreshInterval;
    }

    /**
     * Replaces the whole list in one volatile write, then saves the raw server JSON so
     * loadMidServerCache can rebuild the list at the next start.
     */
    public void updateMidServers(MidServerConfig[] newMidServers, JSONArray rawServerList) {
        midServers = newMidServers;
        JavaAgent.logger.info("Mid server info updated. Total mid servers: " + (newMidServers != null ? newMidServers.length : 0));

        writeMidServerCache(rawServerList);
    }

    /**
     * Writes an object with availableMidServers and a last.modified.time in milliseconds to
     * mscache.json in the instance dir. A null or empty list leaves any existing cache file as it
     * is, and write errors are only logged.
     */
    public void writeMidServerCache(JSONArray serversArray) {
        if(serversArray==null || serversArray.isEmpty()){
            return;
        }
        try{
            Map<String,Object> cacheData = new LinkedHashMap<String,Object>();

            cacheData.put("availableMidServers", serversArray);
            cacheData.put("last.modified.time", System.currentTimeMillis());

            JSONObject jsonObject = new JSONObject();
            jsonObject.putAll(cacheData);

            File cacheFile = new File(getInstanceDir(), "mscache.json");
            try (FileWriter writer = new FileWriter(cacheFile)) {
                JSONValue.writeJSONString(jsonObject, writer);
            }

            JavaAgent.logger.info("Mid server cache written to " + cacheFile.getAbsolutePath());
        }catch(Throwable th){
            JavaAgent.logger.warn("Failed to write mid server cache: " + th.getMessage());
        }
    }

    /**
     * Rebuilds midServers from mscache.json. The configured primary stays first, and each cached
     * entry is added unless its host and port equal the primary's. With primary h1:3128 and cache
     * [h1:3128, h2:3128, h3:8080], the result is [h1:3128, h2:3128, h3:8080], with h1 only once. A
     * parse or type error is logged and leaves midServers as it was.
     */
    @SuppressWarnings("rawtypes")
    public void loadMidServerCache(){
        try{
            File cacheFile = new File(getInstanceDir(), "mscache.json");
            if(!cacheFile.exists()) {
                return;
            }

            Object parsed;
            try(FileReader reader = new FileReader(cacheFile)) {
                parsed = new JSONParser().parse(reader);
            }

            if(!(parsed instanceof Map)){
                JavaAgent.logger.warn("Mid server cache file is not a valid JSON object");
                return;
            }
            Map cacheMap = (Map) parsed;

            JSONArray serversArray = (JSONArray)cacheMap.get("availableMidServers");

            if(serversArray==null || serversArray.isEmpty()){
                return;
            }

            MidServerConfig cachePrimary = getPrimaryMidServerConfig();
            List<MidServerConfig> merged = new ArrayList<MidServerConfig>();

            merged.add(cachePrimary);
            for(int i=0;i<serversArray.size();i++){
                Map entry = (Map)serversArray.get(i);
                String host = (String)entry.get("host");
                // Ports are read as Number because the JSON parser produces Long for integers.
                int port = ((Number)entry.get("port")).intValue();
                String protocol = (String)entry.get("protocol");

                if(host.equals(cachePrimary.getMidServerHost()) && port == cachePrimary.getMidServerPort()) {
                    continue;
                }
                merged.add(new MidServerConfig(host, port, protocol));
            }

            midServers = merged.toArray(new MidServerConfig[0]);
            JavaAgent.logger.info("Loaded mid server cache. Primary from cache: " + cachePrimary + ", total mid servers " + midServers.length);
        } catch (Throwable th) {
            JavaAgent.logger.warn("Failed to load mid server cache: " + th.getMessage());
        }
    }

    public String getTempChecksumURL() {
        return tempChecksumURL;
    }

    public String getTempAgentDownloadURL() {
        return tempDownloadURL;
    }

    public AgentLogger getLogger() {
        return logger;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Stores the new key encrypted: in apminsight.conf when that file exists, otherwise in the
     * apminsight.license.key system property. The plain key is kept in memory. If encryption or
     * the file rewrite throws, it returns false and licenseKey stays unchanged.
     */
    public boolean updateNewLicenseKey(String newLicenseKey) {
        try {
            File confFile = new File(getInstanceDir(), "apminsight.conf");
            if (!confFile.exists()) {
                System.setProperty("apminsight.license.key", SecurityUtil.encryptString(newLicenseKey, null, null));
                logger.info("New license key successfully updated for -Dapminsight.license.key");
            } else {
                Properties configProps = Utils.getContentAsProps(confFile);
                configProps.setProperty("license.key", SecurityUtil.encryptString(newLicenseKey, null, null));
                logger.info("New license key successfully updated at " + confFile.getAbsolutePath());
                FileUtil.refillPropertiesFile(confFile, configProps, true);
            }
            licenseKey = newLicenseKey;
            return true;
        } catch (Exception e) {
            JavaAgent.logger.warn("Exception in updating new license key" + e.getMessage());
            return false;
        }
    }

    public String[] getAPMHost() {
        return apmHost;
    }

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    /**
     * Any value of the APMDesktop system property, even an empty one, counts as desktop mode.
     */
    public boolean isDesktopApp() {
        return ((System.getProperty("APMDesktop")) != null);
    }

    public File getAgentInstallDir() {
        return agentInstallDir;
    }

    public String getApminsightPkg() {
        return APMINSIGHT_PKG;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getPrevApplicationName() {
        return prev_applicationName;
    }

    public int getAgentServerPort() {
        return agentServerPort;
    }

    public void setAgentServerPort(int agentServerPort) {
        this.agentServerPort = agentServerPort;
    }

    public File getInstanceDir() {
        return instanceDir;
    }
    /**
     * Only replaces the path; nothing is created or moved here. updateLogging creates the folder
     * if it is missing.
     */
    public void setInstanceDir(String instanceDirPath){
        instanceDir = new File(instanceDirPath);
    }

    /**
     * Renames the old folder to a sibling called newInstanceDirName, so /data/apm/old becomes
     * /data/apm/new. instanceDir switches only if the rename succeeds; otherwise the old path
     * stays in use.
     */
    public void setInstanceDir(File oldInstanceDir, String newInstanceDirName) {
        File newInstanceDir = new File(oldInstanceDir.getParent(), newInstanceDirName);
        if (oldInstanceDir.exists() && oldInstanceDir.isDirectory() && oldInstanceDir.renameTo(newInstanceDir)) {
            instanceDir = newInstanceDir;
            logger.info("Instance directory is updated to " + newInstanceDir.getAbsolutePath());
        } else {
            logger.warn("Unable to update instance directory to " + newInstanceDir.getAbsolutePath() + ". Please check if the old directory " + oldInstanceDir.getAbsolutePath() + " exists and is not being used by any process.");
        }
    }

    public String getStartupLogDir() {
        return startupLogDir;
    }

    public LoggingConfig getLoggingConfig() {
        return loggingConfig;
    }

    public byte printAgentStatistics() {
        return printStatistics;
    }

    public int getTrackerStoreSize() {
        return trackerStoreSize;
    }

    public int getMaxWebMetricStoreSize() {
        return maxWebMetricStoreSize;
    }

    public int getMaxBackgroundMetricStoreSize() {
        return maxBackgroundMetricStoreSize;
    }

    public int getMaxDBMetricStoreSize() {
        return maxDBMetricStoreSize;
    }

    public int getMaxCustomMetricStoreSize() {
        return maxCustomMetricStoreSize;
    }

    public int getSeqTraceStoreSize() {
        return seqTraceStoreSize;
    }

    /**
     * Stored in minutes and returned in seconds, so the default 5 becomes 300.
     */
    public int getJvmPollingInterval() {
        return jvmPollingInterval * 60;
    }

    public boolean isCaptureJVMMetricsEnabled() {
        return isCaptureJVMMetricsEnabled;
    }

    public String getCharsetEncoding() {
        return charsetEncoding;
    }

    /**
     * Returns null both when auto-detection is off and when no threshold is stored for the
     * transaction.
     */
    public Integer getDropThreshold(String seqNameSpace) {
        try {
            if (dropThresholdPerTxn == null) {
                //auto detect drop threshold is disabled
                return null;
            }
            return dropThresholdPerTxn.get(seqNameSpace);
        } catch (Exception e) {
            logger.log(Level.WARN, "Error occurred in get operation in LRUMap. Exception: ", e);
            return null;
        }
    }

    /**
     * A null threshold is ignored and yields null. Any exception from the map is logged and also
     * yields null.
     */
    public Integer setDropThreshold(String seqNameSpace, Integer dropThreshold) {
        try {
            if (dropThreshold == null) {
                return null;
            }
            return dropThresholdPerTxn.put(seqNameSpace, dropThreshold);
        } catch (Exception e) {
            logger.log(Level.WARN, "Error occurred in put operation in LRUMap. Exception: ", e);
            return null;
        }
    }

    public void clearDropThreshold() {
        if (dropThresholdPerTxn != null) {
            dropThresholdPerTxn.clear();
            logger.debug("Auto drop tracker threshold per transaction data is cleared");
        }
    }

    public boolean isAutoDetectDropThresholdEnabled() {
        return autoDetectDropThresholdEnabled;
    }

    public static String getAgentFullVersion() {
        return AGENT_MAJOR_VERSION + "." + AGENT_MINOR_VERSION;
    }

    public boolean isCaptureJmxMetricsEnabled() {
        return isCaptureJmxMetricsEnabled;
    }

    public boolean isContextMonitoringEnabled() {
        return isContextMonitoringEnabled;
    }

    public int getSmartSamplerCPUThreshold() {
        return smartSamplerCPUThreshold;
    }

    public int getSmartSamplerMemoryThreshold() {
        return smartSamplerMemoryThreshold;
    }

    public boolean isSmartSamplingEnabled() {
        return isSmartSamplingEnabled;
    }

    public boolean isSmartPackageFilterEnabled() {
        return isSmartPackageFilterEnabled;
    }

    public int getComponentsPerTxnLimit() {
        return componentsPerTxnLimit;
    }

    public boolean canCaptureSqlByReflection() {
        return captureSqlByReflection;
    }

    /**
     * Replaces the contents instead of merging, so keys missing from config drop out of the synced
     * settings.
     */
    public void updateAdditionalAgentConfig(Map config) {
        additionalAgentConfig.clear();
        additionalAgentConfig.putAll(config);
    }

    /**
     * Merges into agentUserConfig, where a later value for a key replaces the earlier one; reinit
     * applies the merged map.
     */
    public void updateAgentUserConfig(Map config) {
        agentUserConfig.putAll(config);
    }

    /**
     * Returns the live map held by this object, so changes made by callers affect the next reinit.
     */
    public Map<String, Object> getAgentUserConfig() {
        return agentUserConfig;
    }

    public boolean isThreadProfilingEnabled() {
        return isThreadProfilingEnabled;
    }

    public boolean isDiagnosticLoggingEnabled() {
        return isDiagnosticLoggingEnabled;
    }

    public boolean isAuditModeEnabled() {
        return isAuditModeEnabled;
    }

    public boolean isTestByWritingDataEnabled() {
        return isTestByWritingDataEnabled;
    }
    public int getThreadProfilingDuration() {
        return threadProfilingDuration;
    }

    public int getThreadSamplingInterval() {
        return threadSamplingInterval;
    }

    public int getThreadProfilingInterval() {
        return threadProfilingInterval;
    }

    public int getTopNMethodsToInstrumentCount() {
        return topNMethodsToInstrumentCount;
    }

    public int getProfilingStacktraceDepth() {
        return profilingStacktraceDepth;
    }

    public String getDistributedTracingId() {
        return distributedTracingId;
    }

    public boolean isUseActualHostname() {
        return useActualHostname;
    }

    public boolean isEnableHostLicense() {
        return enableHostLicense;
    }

    public boolean isAppManagerAgent() {
        return isAppManagerAgent;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public boolean isDataCompressionEnabled() {
        return isDataCompressionEnabled;
    }

    public boolean isForceStopRumInjection(){
        return forceStopRumInjection;
    }
    public boolean isCloudDetectionEnabled() {
        return isCloudDetectionEnabled;
    }

    public boolean shouldTrackLoops() {
        return trackLoops;
    }

    public boolean shouldRtIncludeAsyncTime() {
        return shouldRtIncludeAsyncTime;
    }

    public boolean isAutoAppNameDetectionEnabled() {
        return isAutoAppNameDetectionEnabled;
    }

    public boolean canAppendProfileToAutoDetectedAppName() {
        return canAppendProfileToAutoDetectedAppName;
    }

    public boolean isDataCachingEnabled() {
        return isDataCachingEnabled;
    }

    public boolean canIdentifyTags() {
        return identifyTags;
    }

    /**
     * Converts <number><unit> into milliseconds, taking the last character as the unit in either
     * letter case. 2H gives 2 × 3600 × 1000 = 7200000, 30m gives 1800000 and 1D gives 86400000.
     * Any other unit only logs a warning and keeps the current threshold. A number part that won't
     * parse throws NumberFormatException to the caller.
     */
    public void setDataRetentionThreshold(String valUnits) {
        switch (Character.toUpperCase(valUnits.charAt(valUnits.length() - 1))) {
            case 'D':
                dataRetentionThreshold = Long.parseLong(valUnits.substring(0, valUnits.length() - 1)) * 1000 * 3600 * 24;
                break;
            case 'H':
                dataRetentionThreshold = Long.parseLong(valUnits.substring(0, valUnits.length() - 1)) * 1000 * 3600;
                break;
            case 'M':
                dataRetentionThreshold = Long.parseLong(valUnits.substring(0, valUnits.length() - 1)) * 1000 * 60;
                break;
            default:
                JavaAgent.logger.warn("Data retention threshold not in accepted format [<value><unit>] (Units : M(minutes)/H(hours)/D(days) ). Proceeding with default threshold of 1 hour");
        }
    }

    public long getDataRetentionThreshold() {
        return dataRetentionThreshold;
    }

    /**
     * Builds apminsight_<type>_<timestamp in yyyy-MM-dd-HH-mm-ss_Z>_<pid>.log, so names differ
     * across JVMs and start times.
     */
    private String constructAndgetLogFileName(String logtype) {
        String LOG_FILE_NAME_DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss_Z";
        StringBuilder logFileName = new StringBuilder("apminsight_");
        logFileName.append(logtype + "_");
        logFileName.append(new SimpleDateFormat(LOG_FILE_NAME_DATE_FORMAT).format(new Date(System.currentTimeMillis())));
        logFileName.append('_');
        logFileName.append(JavaAgentUtil.getJvmProcessId());
        logFileName.append(".log");
        return logFileName.toString();
    }

    /**
     * Records app name, instance dir, registered port and creation time in
     * APM_Java_Instances/<instanceKey>.json under agentHomePath, and initInstanceFromJson reads
     * these keys back at the next start. An existing file is kept as it is, unless the agent was
     * added by the autoprofiler, in which case it is written again.
     */
    public void construct_write_instances_json() {

        File apmInstancesJson = new File(agentHomePath, "APM_Java_Instances");
        if (!apmInstancesJson.exists()) {
            apmInstancesJson.mkdirs();
        }
        apmInstancesJson = new File((apmInstancesJson + File.separator + instanceKey + ".json"));
        if (!apmInstancesJson.exists() || isAddedByOneAgent) {
            Map<String, String> thisinstance = new HashMap<String, String>();
            thisinstance.put("AppName", getApplicationName());
            thisinstance.put("InstanceDir", getInstanceDir().getAbsolutePath());
            // The port is written as text, -1 included, and Integer.valueOf parses it back on
            // load.
            thisinstance.put("RegisteredPort", String.valueOf(getAgentServerPort()));
            thisinstance.put("CreationTime", String.valueOf(System.currentTimeMillis()));

            if (StringUtils.isEmptyString(instanceKey)) {
                instanceKey = getValidInstanceKey(instanceKey);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.putAll(thisinstance);
            try (FileWriter fileWriter = new FileWriter(apmInstancesJson)) {
                JSONValue.writeJSONString(jsonObject, fileWriter);
                JavaAgent.logger.info("Instance details successfully updated to file: " + apmInstancesJson.getAbsolutePath());
            } catch (IOException e) {
                JavaAgent.logger.warn("Exception occured when writing to instance json file. " + e.getMessage());
            }
        }
    }

    public boolean isARTEnabled() {
        return isARTEnabled;
    }

    public ARTConstants.SpanType getARTCaptureSpanType() {
        return artCaptureSpanType;
    }

    public boolean isOldFormatEnabled() {
        return isOldFormatEnabled;
    }

    public boolean isDataExporterEnabled() {
        return isDataExporterEnabled;
    }

    public String getDataExporterHost() {
        return dataExporterHost;
    }

    public int getDataExporterStatusPort() {
        return dataExporterStatusPort;
    }

    public int getDataExporterDataPort() {
        return dataExporterDataPort;
    }

    public int getMaxTrackerInSeq() {
        return maxTrackerInSeq;
    }

    public boolean canCaptureHostDetailsForExtCalls() {
        return captureHostDetails;
    }

    public boolean shouldStandardizeMemoryPoolNames() {
        return standardizeMemoryPoolNames;
    }

    public boolean isBgSequenceAutoDiscoveryEnabled() {
        return isBgSequenceAutoDiscoveryEnabled;
    }

    public int getMaxBgSequenceAnalysisCount() {
        return bgSequenceMaxAnalysisCount;
    }

    public boolean isBgSequencePrintProfileTree() {
        return isBgSequencePrintProfileTree;
    }

    public boolean isAddedByOneAgent() {
        return isAddedByOneAgent;
    }

    public String getServerMonitorKey() {
        return serverMonitorKey;
    }

    public String getProcessUid() {
        return process_uid;
    }

    public String getProcessMonitoringRuleName() {
        return process_monitoring_rule_name;
    }

    public String getAutoprofilerVersion() {
        return autoprofilerVersion;
    }

    public String getK8sOperatorVersion() {
        return k8sOperatorVersion;
    }

    public String getPrivateDeploymentDomain() {
        return privateDeploymentDomain;
    }

    public boolean isPrivateDeployment() {
        return isPrivateDeployment;
    }

    /**
     * Looks up this JVM's instance JSON by instanceKey under agentHomePath. If the file is found
     * and parses, it restores instanceDir and agentServerPort, and also the application name if
     * none is set yet. A read or parse error is only printed to the console, because init calls
     * this before logging starts.
     */
    private void initInstanceFromJson() {
        File apmInstancesJson = null;
        // Derives the key from the working directory and main class when none is set, and always
        // normalises it.
        instanceKey = getValidInstanceKey(instanceKey);
        apmInstancesJson = new File(agentHomePath + File.separator + "APM_Java_Instances" + File.separator + instanceKey + ".json");
        if (apmInstancesJson.exists()) {
            JSONObject jobj;
            Map<String, String> thisinstance = null;
            JSONParser parser = new JSONParser();
            try {
                jobj = (JSONObject) parser.parse(new FileReader(apmInstancesJson));
                thisinstance = (Map<String, String>) jobj;
            } catch (IOException | ParseException e) {
                JavaAgentUtil.print("Exception occured when reading from instance json file:" + apmInstancesJson.getAbsolutePath() + " " + e.getMessage());
            }
            if (thisinstance != null && !thisinstance.isEmpty()) {
                if (StringUtils.isEmptyString(applicationName)) {
                    applicationName = thisinstance.get("AppName");
                    // prev_applicationName keeps the stored name, so initAgentRuntimeConfig can
                    // log when a system property changes it.
                    prev_applicationName = applicationName;
                }
                agentServerPort = Integer.valueOf(thisinstance.get("RegisteredPort").toString());
                instanceDir = new File(thisinstance.get("InstanceDir"));
            }

        }
    }

    /**
     * Deletes background_transaction.conf and renames custom_instrumentation.conf to
     * instrumentation.conf. Then rewrites apminsight.conf without application.group.name and tags,
     * keeping comment lines and the order of the other lines, and finally updates the listener's
     * last modified time. An error is logged and stops the steps after it.
     */
    public void removeNonNativeConfigs() {
        try {
            File confFile = new File(getInstanceDir(), "background_transaction.conf");
            if (confFile.exists()) {
                confFile.delete();

                JavaAgent.logger.info("background_transaction.conf file has been deleted successfully.");
            }
            confFile = new File(getInstanceDir(), "custom_instrumentation.conf");
            if (confFile.exists()) {
                boolean isSuccess = confFile.renameTo(new File(getInstanceDir(), "instrumentation.conf"));
                JavaAgent.logger.info("custom_instrumentation.conf file has been renamed: " + isSuccess);
            }
            confFile = new File(getInstanceDir(), "apminsight.conf");
            Properties agentConfigProps = Utils.getContentAsProps(confFile);
            agentConfigProps.remove("application.group.name");
            agentConfigProps.remove("tags");
            String line;
            BufferedReader br = new BufferedReader(new FileReader(confFile));
            StringBuffer fileContent = new StringBuffer();
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#")) {
                    fileContent.append(line);
                } else {
                    // A space is appended so that key= still splits into two parts. Without it,
                    // split drops the trailing empty part and the line would seem to have no
                    // separator.
                    line = line + " ";
                    String[] keyValue = line.split("=");
                    // A line without = is split again on :, the other separator that Properties
                    // files accept.
                    if (keyValue.length == 1) {
                        keyValue = line.split(":");
                    }
                    // A key/value line is dropped when its key is gone from the reloaded
                    // properties, which here means application.group.name and tags. Blank lines
                    // and lines with neither separator are kept, trimmed.
                    if (keyValue.length != 1 && agentConfigProps.getProperty(keyValue[0].trim()) == null) {
                        continue;
                    }
                    fileContent.append(line.trim());
                }
                fileContent.append('\n');
            }
            br.close();
            // An empty result, such as one from an empty file, leaves the conf file as it is
            // instead of writing it blank.
            if (fileContent.length() == 0) {
                JavaAgent.logger.warn("Error while updating conf file, content is empty. Aborting write operation to conf file");
                return;
            }
            BufferedWriter out = new BufferedWriter(new FileWriter(confFile));
            out.write(fileContent.toString());
            out.close();
            JavaAgent.logger.info("All additional config properties are removed from apminsight.conf file");
            configListener.updateLastModifiedTime();
        } catch (Throwable th) {
            JavaAgent.logger.warn("Error occurred while removing non-native configurations. Exception: " + th.getMessage());
        }
    }

    public void setApplicationName(String appName) {
        applicationName = appName;
    }

    /**
     * With an empty key, it takes user.dir (or the classpath), keeps its last three segments plus
     * the two separators between them, and adds the first word of sun.java.command. For
     * /opt/apps/shop/current running app.Main, this gives apps/shop/current_app.Main, which
     * becomes apps_shop_current_app_Main. Errors are printed to the console and return the key as
     * built so far.
     */
    public String getValidInstanceKey(String instanceKey) {
        try {
            if (StringUtils.isEmptyString(instanceKey)) {
                String userDir = System.getProperty("user.dir", System.getProperty("java.class.path", ""));
                String[] parts = userDir.split(Pattern.quote(File.separator));
                if (!StringUtils.isEmptyString(userDir) && parts.length > 3) {
                    int lengthofLast3 = parts[parts.length - 3].length() + parts[parts.length - 2].length() + parts[parts.length - 1].length() + 2;
                    userDir = userDir.substring(userDir.length() - lengthofLast3, userDir.length());
                }
                String sunJavaCommand = System.getProperty("sun.java.command", "");
                instanceKey = !StringUtils.isEmptyString(sunJavaCommand) ? (userDir + "_" + sunJavaCommand.split("\\s+")[0]) : userDir;
            }
            // Slashes, backslashes, colons and dots all become underscores, so the key can be used
            // as a file name.
            instanceKey = instanceKey.replaceAll("[/:\\\\.]", "_");
        } catch (Throwable th) {
            JavaAgentUtil.print("[APMInsight Java Agent] Exception occurred while constructing instance key. " + th.getMessage());
        }
        return instanceKey;
    }

    /**
     * Called before connecting. Optionally collects monitor tags from system properties, then
     * auto-detects an application name when none is set and detection is on, adding the detected
     * profile tag if asked, so shop with profile prod becomes shop-prod. Detected tags are then
     * offered for syncing.
     */
    public void setConfigsBeforeConnect() {
        if(canIdentifyTags()) {
            AppNameDetector.addMonitorTagsfromSysProps();
        }
        if (StringUtils.isEmptyString(applicationName) && isAutoAppNameDetectionEnabled()) {
            String identifiedAppName = AppNameDetector.identifyAppName();
            if (!StringUtils.isEmptyString(identifiedAppName)) {
                if (canAppendProfileToAutoDetectedAppName()) {
                    identifiedAppName = AppNameDetector.getIdentifiedTags().get("profile") != null ? identifiedAppName + "-" + AppNameDetector.getIdentifiedTags().get("profile") : identifiedAppName;
                }
                setApplicationName(identifiedAppName);
            }

        }
        if(AppNameDetector.getIdentifiedTags() != null && !AppNameDetector.getIdentifiedTags().isEmpty()) {
            // putIfAbsent keeps tags parsed from configuration by initAgentConfValues, so detected
            // tags are used only when none were configured.
            additionalAgentConfig.putIfAbsent("tags", AppNameDetector.getIdentifiedTags());
        }
    }

    /**
     * Returns the autoprofiler properties, or null when the file is missing, empty or can't be
     * read. Each case is logged, and the caller then falls back to the usual license sources.
     */
    private  Properties getOneAgentProps(String oneConfFilePath) {

        File oneAgentConf = new File(oneConfFilePath);
        if (oneAgentConf.exists()) {
            try {
                Properties ocp = Utils.getContentAsProps(oneAgentConf);
                if (ocp.isEmpty()) {
                    JavaAgent.logger.warn("No properties found in autoprofiler conf file.");
                    return null;
                }
                return ocp;
            } catch (IOException e) {
                logger.warn("Unable to read props from autoprofiler conf file at " + oneAgentConf.toString());
            }
        } else {
            logger.warn("Autoprofiler conf " + oneAgentConf.getAbsolutePath() + " doesn't exist!");
        }
        return null;
    }

    /**
     * Marks the agent as added by the autoprofiler and turns on app name auto-detection;
     * auto.appname.enabled can still turn detection off in initAgentConfValues, which runs later.
     * The process uid and rule name come from system properties or the environment.
     */
    private void markAdditionFromOneagent() {
        isAddedByOneAgent = true;
        isAutoAppNameDetectionEnabled = true;
        logger.info("Java Agent has been added from Autoprofiler.");
        process_uid = System.getProperty("apminsight.process.uid", System.getenv("APMINSIGHT_PROCESS_UID"));
        process_monitoring_rule_name = System.getProperty("apminsight.process.rulename", System.getenv("APMINSIGHT_PROCESS_MONITORING_RULE_NAME"));
    }
    /**
     * Copies autoprofiler values into fields and system properties. Host, proxy and monitor group
     * go into system properties because their later readers, initConnectionConfig and
     * initAgentConfValues, check system properties before conf values. The domain is used only
     * when the conf has none.
     */
    private void readOneAgentConfProperties(Properties oneConfProps, Properties agentConfigProp, String[] encryptionKeys) {
        if (!StringUtils.isEmptyString(oneConfProps.getProperty("SERVER_MONITOR_KEY"))) {
            serverMonitorKey = oneConfProps.getProperty("SERVER_MONITOR_KEY");
        } else {
            JavaAgent.logger.warn("Autoprofiler conf file found. But server monitor key not found ! ");
        }
        if (!StringUtils.isEmptyString(oneConfProps.getProperty("APMINSIGHT_LICENSEKEY"))) {
            licenseKey = oneConfProps.getProperty("APMINSIGHT_LICENSEKEY");
            try {
                // Start time and agent id become the two inputs for decrypting this license key in
                // initAgentRuntimeConfig.
                encryptionKeys[0] = oneConfProps.getProperty("APMINSIGHT_AGENT_START_TIME");
                encryptionKeys[1] = oneConfProps.getProperty("APMINSIGHT_AGENT_ID");
            } catch (Exception e) {
                JavaAgent.logger.error("Error occured when reading Agent ID and start time. " + e.getMessage());
                throw new RuntimeException("Invalid properties from Autoprofiler before getting license key.");
            }
        } else {
            JavaAgent.logger.warn("Autoprofiler conf file found. But license key not found ! ");
            licenseKey = getLicenseKeyFromSources(agentConfigProp);
        }
        if (!StringUtils.isEmptyString(oneConfProps.getProperty("APMINSIGHT_HOST"))) {
            System.setProperty("apminsight.apm.host", oneConfProps.getProperty("APMINSIGHT_HOST"));
        }
        if (!StringUtils.isEmptyString(oneConfProps.getProperty("APMINSIGHT_PROXY_URL"))) {
            System.setProperty("apminsight.agent.proxy", oneConfProps.getProperty("APMINSIGHT_PROXY_URL"));
        }

        if (!StringUtils.isEmptyString(oneConfProps.getProperty("APMINSIGHT_MONITOR_GROUP"))) {
            System.setProperty("site24x7.monitor.group", oneConfProps.getProperty("APMINSIGHT_MONITOR_GROUP"));
        }
        if (!StringUtils.isEmptyString(oneConfProps.getProperty("AUTOPROFILER_VERSION"))) {
            autoprofilerVersion = oneConfProps.getProperty("AUTOPROFILER_VERSION");
        }
        if (!StringUtils.isEmptyString(oneConfProps.getProperty("OPERATOR_VERSION"))) {
            k8sOperatorVersion = oneConfProps.getProperty("OPERATOR_VERSION");
        }
        // Unlike the other keys, the domain is copied even when empty, because only null is
        // checked.
        if(oneConfProps.getProperty("apminsight.domain") != null){
            System.setProperty("apminsight.domain", oneConfProps.getProperty("apminsight.domain"));
        }
    }
}

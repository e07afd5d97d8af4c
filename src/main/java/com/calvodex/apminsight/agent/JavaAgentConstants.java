/*
 * Gathers the agent's configuration vocabulary as constant fields of one interface: the key
 * strings used to look up settings in configuration files, system properties, environment
 * variables and command-line options, default values whose names end in _DV, configuration file
 * names, size limits and time-unit factors. There are no methods, and every field is implicitly
 * public, static and final, so any class can reference them directly. A key and its default are
 * linked only by a shared name stem, as with TRACK_LOOPS and TRACK_LOOPS_DV. The one computed
 * structure is a map that translates short command-line option names into system property names.
 */
package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.art.ARTConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Interface JavaAgentConstants is used to store constant literals that are used
 * in this agent. The constant literals mainly contains agent configuration keys and their default values.
 * Here a constant literal is a word in java that is used to persist constant value through out the agent. Mostly static final combo.
 */

public interface JavaAgentConstants {
    /**
     * apminsight.home and apminsight.hostname are dotted property names, and neither has a default
     * constant in this interface.
     */
    public static final String APMINSIGHT_HOME = "apminsight.home";
    public static final String APMINSIGHT_HOSTNAME = "apminsight.hostname";

    public static final String HOST_ENVIRONMENT = "agent.host.environment";

    /**
     * Names beginning SYS_ENV_ hold upper-case environment variable names, and SYS_PROP_ names
     * hold dotted system property names. Several settings have one of each, such as the license
     * key, the proxy and the host below.
     */
    public static final String SYS_ENV_LICENSE_KEY = "S247_LICENSE_KEY";
    public static final String SYS_PROP_LICENSE_KEY = "apminsight.license.key";
    public static final String SYS_PROP_APPLICATION_NAME = "apminsight.application.name";
    /**
     * Holds the same literal "appname" as CMDLINE_APPNAME further down. The command-line map sends
     * that option to SYS_PROP_APPLICATION_NAME, the same property the "an" option reaches.
     */
    public static final String OPTIONS_APP_NAME = "appname";
    public static final String SYS_PROP_SERVER_PORT = "apminsight.agent.server.port";
    public static final String SYS_PROP_AGENT_PROXY = "apminsight.agent.proxy";
    /**
     * The literals APMINSIGHT_PROXY_URL, APMINSIGHT_HOST and APMINSIGHT_MONITOR_GROUP, used here
     * and in the next lines, reappear as ONE_CONF_* keys further down. One spelling therefore
     * serves both as an environment variable name and as an autoprofiler configuration key.
     */
    public static final String SYS_ENV_AGENT_PROXY = "APMINSIGHT_PROXY_URL";
    public static final String SYS_PROP_APM_HOST = "apminsight.apm.host";
    public static final String SYS_ENV_APM_HOST = "APMINSIGHT_HOST";
    public static final String SYS_PROP_SITE24X7_MONITOR_GROUP = "site24x7.monitor.group";
    public static final String SYS_ENV_APM_MONITOR_GROUP = "APMINSIGHT_MONITOR_GROUP";
    /**
     * The tags property pairs with SYS_ENV_APM_TAGS below and with the "mt" command-line option
     * through the map at the end of the interface.
     */
    public static final String SYS_PROP_SITE24X7_TAGS = "site24x7.tags";
    public static final String SYS_ENV_APM_TAGS = "APMINSIGHT_TAGS";

    public static final String APMINSIGHT_AGENT_JAR_NAME = "apminsight-javaagent.jar";
    public static final String APP_MANAGER_IDENTIFIER = "APMI_";
    public static final String APMINSIGHT_PD_DOMAIN = "apminsight.domain";
    public static final String AGENTCONFIG_FILENAME = "apminsight.conf";
    public static final String SEQUENCE_MERGE_PATTERNS_FILENAME = "transaction_merge_patterns.conf";
    public static final String SEQUENCE_DROP_PATTERNS_FILENAME = "transaction_drop_patterns.conf";
    public static final String BG_SEQUENCE_CONFIG_FILENAME = "background_transaction.conf";
    public static final String CUSTOM_INSTRUMENTATION_CONF_FILENAME = "custom_instrumentation.conf";
    public static final String INSTRUMENTATION_CONF_FILENAME = "instrumentation.conf";
    public static final String CONTEXT_NAMING_PATTERNS_CONF_FILENAME = "context_naming_patterns.conf";
    public static final String JMX_EXTENSIONS_CONF_FILENAME = "jmx_extensions.conf";
    /**
     * Lists the eight configuration file names declared just above, in declaration order. A new
     * file-name constant must also be appended here to be part of this array.
     */
    public static final String[] ALL_CONF_FILES = {AGENTCONFIG_FILENAME, SEQUENCE_MERGE_PATTERNS_FILENAME, SEQUENCE_DROP_PATTERNS_FILENAME, BG_SEQUENCE_CONFIG_FILENAME, CUSTOM_INSTRUMENTATION_CONF_FILENAME, INSTRUMENTATION_CONF_FILENAME,CONTEXT_NAMING_PATTERNS_CONF_FILENAME,JMX_EXTENSIONS_CONF_FILENAME};

    public static final String AGENT_CONTEXT_DIRECTORY = "apminsight_monitors";

    public static final String AGENTINFO_FILENAME = "apminsight.info";
    /**
     * The keys from agent.id through apm.protocol.https carry no apminsight prefix. AGENT_STATE
     * pairs with AGENT_STATE_DV, which is the enum constant AgentState.MANAGED rather than a
     * string.
     */
    public static final String AGENT_ID = "agent.id";
    public static final String AGENT_STATE = "agent.state";
    public static final String AGENT_VERSION = "agent.version";
    public static final String CONTEXT_MONITORING_ENABLED = "context.monitoring.enabled";
    public static final String AGENT_SHUTDOWN_TIME = "agent.shutdown.time";
    public static final String AGENT_DELETED_TIME = "agent.deleted.time";
    public static final String APPLICATION_NAME = "application.name";
    public static final String LICENSE_KEY = "license.key";
    public static final String APM_HOST = "apm.host";
    /**
     * Pairs with APM_PORT_DV, a boxed Integer default of 9090.
     */
    public static final String APM_PORT = "apm.port";
    public static final String APM_PROTOCOL_HTTPS = "apm.protocol.https";

    /**
     * No _DV constant is declared for this key, nor for APP_GROUP_NAME and TAGS, which follow it.
     */
    public static final String AGENT_AUTO_UPGRADE_ENABLED = "autoupgrade.enabled";
    public static final String APP_GROUP_NAME = "application.group.name";
    public static final String TAGS = "tags";
    public static final String CAPTURE_HTTP_NETWORK_BYTES = "capture.http.network.bytes";
    public static final String USE_ACTUAL_HOSTNAME = "use.actual.hostname";
    public static final String APPLY_HOST_LICENSE = "hostlicense.apply";
    public static final String CLOUD_DETECTION_ENABLED = "cloud.detection.enabled";

    /**
     * The threshold default is APDEX_THRESHOLD_DV, 0.5f. The tolerance key on the next line has no
     * default constant in this interface.
     */
    public static final String APDEX_THRESHOLD = "apdex.threshold";
    public static final String APDEX_TOLERANCE_THRESHOLD = "apdex.tolerance.threshold";

    public static final String WEB_SEQUENCE_TRACKING_ENABLED = "webtransaction.tracking.enabled";

    public static final String TRANSACTION_TRACE_ENABLED = "transaction.trace.enabled";
    /**
     * Input parameters are not recorded by default, since TRANSACTION_TRACE_INPUT_PARAMS_RECORD_DV
     * is false. The ignore default "password, authKey" separates its two names with a comma and a
     * space.
     */
    public static final String TRANSACTION_TRACE_INPUT_PARAMS_RECORD = "webtransaction.trace.input.params.record";
    public static final String TRANSACTION_TRACE_INPUT_PARAMS_IGNORE = "webtransaction.trace.input.params.ignore";
    public static final String WEB_TRANSACTION_TRACE_HEADERS_RECORD = "webtransaction.trace.request.headers.record";
    /**
     * Its default, WEB_TRANSACTION_TRACE_HEADERS_IGNORE_DV, separates six header names with
     * vertical bars rather than commas, unlike the input-parameter ignore default.
     */
    public static final String WEB_TRANSACTION_TRACE_HEADERS_IGNORE = "webtransaction.trace.request.headers.ignore";
    /**
     * Defaults to the literal "UTF-8" through TRANSACTION_ENCODING_CHARSET_DV.
     */
    public static final String TRANSACTION_ENCODING_CHARSET = "webtransaction.encoding.charset";

    public static final String WEB_TRANSACTION_SKIP_PARTS_FOR_GROUPING = "transaction.keyword.skip.grouping";//NO I18N

    /**
     * This key pairs with AGENT_SERVER_PORT_DV, which is 0, and the environment form names
     * APMINSIGHT_PORT. The command-line option "asp" reaches a separate key, SYS_PROP_SERVER_PORT,
     * through the map.
     */
    public static final String AGENT_SERVER_PORT = "agent.server.port";
    public static final String SYS_ENV_AGENT_SERVER_PORT = "APMINSIGHT_PORT";
    /**
     * The default is 2f for web traces (TRANSACTION_TRACE_THRESHOLD_DV) and 5f for background
     * traces (BG_SEQUENCE_TRACE_THRESHOLD_DV); both are floats.
     */
    public static final String TRANSACTION_TRACE_THRESHOLD = "transaction.trace.threshold";
    public static final String TRANSACTION_TRACE_DUPLICATE = "transaction.trace.duplicate";

    public static final String SQL_CAPTURE_ENABLED = "sql.capture.enabled";

    public static final String SQL_CAPTURE_USE_REFLECTION = "sql.capture.use_reflection";

    public static final String SQL_CAPTURED_PARAMETRIZE = "transaction.trace.sql.parametrize";
    public static final String TRACK_LOOPS = "transaction.trace.track.loop";
    /**
     * Defaults to 1f, half the web trace threshold default of 2f.
     */
    public static final String SQL_STACKTRACE_THRESHOLD = "transaction.trace.sql.stacktrace.threshold";
    public static final String SHOW_METHOD_DESC = "show.method.description";
    public static final String FORCE_STOP_RUM_INJECTION = "forcestop.rum.injection";
    /**
     * No default constant exists for the snippet key.
     */
    public static final String RUM_SNIPPET = "webtransaction.rum.snippet";
    /**
     * @deprecated
     */
    //duplicate to include.components, which is supported currently
    @Deprecated
    public static final String INCLUDE_PACKAGES = "include.packages";
    public static final String INCLUDE_COMPONENTS = "include.components";
    /**
     * Has no default constant; INCLUDE_COMPONENTS_DV and the deprecated INCLUDE_PACKAGES_DV cover
     * only the include side.
     */
    public static final String EXCLUDE_PACKAGES = "exclude.packages";

    public static final String SEQUENCEFILTER_URLPATTERN = "transaction.skip.listening";
    /**
     * The constant name says sampling factor, but the key literal reads
     * transaction.tracking.request.interval, and configuration files must use the literal. Its
     * default is a boxed Short of 1, while the background counterpart defaults to a primitive
     * short of 1.
     */
    public static final String SAMPLING_FACTOR = "transaction.tracking.request.interval";
    /**
     * The default of 1000 is held in a short, whose maximum is 32767, so a default above that
     * would need a wider type.
     */
    public static final String SEQUENCE_BAG_MAX_TRACKER = "sequence.bag.max.tracker";

    public static final String WEBTRANS_NAMING_USE_REQUEST_URL = "webtransaction.naming.use.requesturl";
    public static final String WEBTRANS_NAMING_USE_METHOD_NAME = "webtransaction.naming.use.methodname";

    /**
     * Defaults to the byte value 0.
     */
    public static final String AGENT_PRINT_STATISTICS = "agent.print.statistics";

    /**
     * The key literal reads transient.rootracker.vault.size exactly as written, so configuration
     * entries must match that spelling. The default is 500.
     */
    public static final String TRANSIENT_ROOTTRACKER_VAULT_SIZE = "transient.rootracker.vault.size";
    public static final String TRANSACTION_TRACESTORE_SIZE = "transaction.tracestore.size";
    /**
     * The constant name speaks of a per-transaction component limit, while the key literal reads
     * transaction.component.store.size. The default is 15.
     */
    public static final String COMPONENTS_PER_TXN_LIMIT = "transaction.component.store.size";
    /**
     * Bucket size defaults are 250 for metrics, 100 for background metrics, 500 for database
     * metrics and 100 for custom metrics.
     */
    public static final String METRICSTORE_METRIC_BUCKET_SIZE = "metricstore.metric.bucket.size";
    public static final String METRICSTORE_BG_METRIC_BUCKET_SIZE = "metricstore.bgmetric.bucket.size";
    public static final String METRICSTORE_DB_METRIC_BUCKET_SIZE = "metricstore.dbmetric.bucket.size";
    public static final String METRICSTORE_CUSTOM_METRIC_BUCKET_SIZE = "metricstore.custom.metric.bucket.size";
    public static final String WEBTRANS_CPU_TIME_ENABLED = "webtransaction.record.cputime.enabled";
    public static final String WEBTRANS_MEMORY_ALLOC_ENABLED = "webtransaction.record.memory.allocation.enabled";
    public static final String BG_SEQUENCE_MEMORY_ALLOC_ENABLED = "bgtransaction.record.memory.allocation.enabled";
    /**
     * Drop-threshold defaults are 10 for web transactions (int) and 50 for background ones
     * (short). The external-components count thresholds below default to 30 and 40.
     */
    public static final String WEBTRANS_TRACKER_DROP_THRESHOLD = "webtransaction.tracker.drop.threshold";
    public static final String BG_SEQUENCE_TRACKER_DROP_THRESHOLD = "bgtransaction.tracker.drop.threshold";
    public static final String WEBTRANS_TRACE_EXTERNAL_COMPONENTS_THRESHOLD = "webtransaction.trace.external.components.count.threshold";
    public static final String BG_SEQUENCE_TRACE_EXTERNAL_COMPONENTS_THRESHOLD = "bgtransaction.trace.external.components.count.threshold";

    public static final String BG_SEQUENCE_TRACKING_ENABLED = "bgtransaction.tracking.enabled";
    public static final String BG_SEQUENCE_TRACE_ENABLED = "bgtransaction.trace.enabled";
    public static final String BG_SEQUENCE_TRACE_THRESHOLD = "bgtransaction.trace.threshold";
    /**
     * Defaults to the primitive short 1, unlike the boxed Short used for the web sampling default.
     */
    public static final String BG_SEQUENCE_SAMPLING_FACTOR = "bgtransaction.tracking.request.interval";
    public static final String BG_SEQUENCE_CPU_TIME_ENABLED = "bgtransaction.record.cputime.enabled";

    /**
     * The default polling interval is 5 seconds, and THREAD_DUMP_MAX_DEPTH_DV sets a maximum
     * thread dump depth of 20.
     */
    public static final String JVM_POLLING_INTERVAL = "jvm.polling.interval";
    public static final String THREAD_DUMP_MAX_DEPTH = "thread.dump.maxdepth";

    public static final String TRACKER_DROP_THRESHOLD_AUTODETECT = "transaction.tracker.drop.threshold.autodetect";
    public static final String AGENT_DEBUG_MODE = "agent.debug.mode";
    /**
     * Pairs with AGENT_DEBUG_DURATION_DV, which is 2 * 60 * 60 = 7200 seconds.
     */
    public static final String DEBUG_MODE_DURATION = "agent.debug.duration";
    public static final String THREAD_PROFILING_ENABLED = "thread.profiling.enabled";
    public static final String DIAGNOSTIC_LOGGING_ENABLED = "diagnostic.logging.enabled";
    /**
     * Unlike most defaults here, this one sits directly below its key.
     */
    public static final boolean DIAGNOSTIC_LOGGING_ENABLED_DV = true;

    public static final String AUDIT_MODE_ENABLED = "audit.mode.enabled";
    public static final boolean AUDIT_MODE_ENABLED_DV = false;
    public static final String TEST_BY_WRITING_DATA_ENABLED = "test.writing.data.enabled";
    public static final boolean TEST_BY_WRITING_DATA_ENABLED_DV = false;

    /**
     * No default constant accompanies the compression key.
     */
    public static final String DATA_COMPRESSION_ENABLED = "data.compression.enabled";

    /**
     * The defaults are a duration of 5 * 60 = 300 seconds, sampling every 60 seconds, and an
     * interval of 8 * 60 * 60 = 28800 seconds, which is eight hours. The top-method count defaults
     * to 50 and the stack depth to 200.
     */
    public static final String THREAD_PROFILING_DURATION = "thread.profiling.duration";
    public static final String THREAD_SAMPLING_INTERVAL = "thread.sampling.interval";
    public static final String THREAD_PROFILING_INTERVAL = "thread.profiling.interval";
    public static final String TP_INSTRUMENT_TOP_N_METHODS = "profiling.top.method.count";
    public static final String PROFILING_STACKTRACE_DEPTH = "profiling.stacktrace.depth";
    /**
     * Defaults to 60 through AGENT_POLLING_INTERVAL_DV; no unit is stated in this interface.
     */
    public static final String AGENT_POLLING_INTERVAL = "agent.polling.interval";

    /**
     * Only the HTTP error keys have defaults: "404" for ignore and an empty string for track. The
     * exceptions key has none.
     */
    public static final String EXCEPTIONS_TO_EXCLUDE = "exceptions.ignore";
    public static final String ERRORS_TO_IGNORE = "http.errors.ignore";
    public static final String ERRORS_TO_TRACK = "http.errors.track";

    public static final String SMART_PACKAGE_FILTER_ENABLED = "smart.package.filter.enabled";
    public static final String CAPTURE_EXTERNAL_CALLS_HOST_DETAILS = "capture.externalcalls.hostdetails";

    /**
     * Distinct from SEQUENCEFILTER_URLPATTERN, whose key is transaction.skip.listening. This key
     * has no default constant.
     */
    public static final String TRANSACTION_SKIP_PATTERNS = "transaction.skip.patterns";

    public static final String CAPTURE_JMX_METRICS = "capture.jmx.metrics";

    public static final String CAPTURE_JVM_METRICS = "capture.jvm.metrics";

    public static final String STANDARDIZE_MEMORY_POOLS = "standardize.memory.pools";

    public static final String IDENTIFY_TAGS = "identify.tags";

    public static final String DISTRIBUTED_TRACING_ENABLED = "distributed.tracing.enabled";
    /**
     * These two values and the one below are HTTP header names rather than configuration keys.
     * traceparent is the header name defined by the W3C Trace Context standard.
     */
    public static final String DISTRIBUTED_TRACING_REQUEST_HEADER = "X-Site24x7-Id";
    public static final String DISTRIBUTED_TRACING_RESPONSE_HEADER = "X-Site24x7-DT-Data";

    public static final String OPENTELEMETRY_DT_HEADER = "traceparent";

    /**
     * The defaults mix boxed types (Boolean, Float, Integer, Short) with primitives. Primitive and
     * String fields with constant initialisers are compile-time constants that the compiler copies
     * into every referencing class, so changing one means recompiling those classes. Boxed fields
     * are read at run time, and their first access initialises the interface, which also builds
     * CMDLINE_TO_SYSPROP_MAP.
     */
    public static final AgentState AGENT_STATE_DV = AgentState.MANAGED;
    public static final Boolean CONTEXT_MONITORING_ENABLED_DV = false;
    public static final Boolean WEBTRANS_CPU_TIME_ENABLED_DV = true;
    public static final Boolean BG_SEQUENCE_CPU_TIME_ENABLED_DV = false;
    public static final Float APDEX_THRESHOLD_DV = 0.5f;
    public static final boolean WEB_SEQUENCE_TRACKING_ENABLED_DV = true;
    public static final Boolean TRANSACTION_TRACE_ENABLED_DV = true;
    public static final Boolean TRANSACTION_TRACE_INPUT_PARAMS_RECORD_DV = false;
    public static final String TRANSACTION_TRACE_INPUT_PARAMS_IGNORE_DV = "password, authKey";

    public static final boolean WEB_TRANSACTION_TRACE_HEADERS_RECORD_DV = false;
    public static final String WEB_TRANSACTION_TRACE_HEADERS_IGNORE_DV = "Accept|Cookie|Cache-Control|Connection|Host|Accept-Encoding";

    public static final String ERRORS_TO_IGNORE_DV = "404";
    public static final String ERRORS_TO_TRACK_DV = "";

    /**
     * The default agent server port is 0, held as a boxed Integer.
     */
    public static final Integer AGENT_SERVER_PORT_DV = 0;
    public static final Float TRANSACTION_TRACE_THRESHOLD_DV = 2f;
    public static final Boolean TRANSACTION_TRACE_DUPLICATE_DV = false;
    public static final Boolean SQL_CAPTURE_ENABLED_DV = true;

    public static final Boolean SQL_CAPTURED_PARAMETRIZE_DV = true;
    public static final Float SQL_STACKTRACE_THRESHOLD_DV = 1f;

    public static final Boolean SQL_CAPTURE_USE_REFLECTION_DV = true;
    public static final Boolean SHOW_METHOD_DESC_DV = false;
    public static final Boolean TRACK_LOOPS_DV = false;

    public static final Boolean CLOUD_DETECTION_ENABLED_DV = true;
    public static final Boolean FORCE_STOP_RUM_INJECTION_DV = false;

    /**
     * @deprecated
     */
    @Deprecated
    public static final String INCLUDE_PACKAGES_DV = "";
    public static final String INCLUDE_COMPONENTS_DV = "";

    public static final Integer APM_PORT_DV = 9090;

    /**
     * The constant int 1 is narrowed and boxed to Short here, which Java allows because the value
     * fits in a short.
     */
    public static final Short SAMPLING_FACTOR_DV = 1;
    public static final short SEQUENCE_BAG_MAX_TRACKER_DV = 1000;

    public static final byte AGENT_PRINT_STATISTICS_DV = 0;
    public static final int TRANSIENT_ROOTTRACKER_VAULT_SIZE_DV = 500;
    public static final int TRANSACTION_TRACESTORE_SIZE_DV = 30;
    public static final int COMPONENTS_PER_TXN_LIMIT_DV = 15;
    public static final int METRICSTORE_METRIC_BUCKET_SIZE_DV = 250;
    public static final int METRICSTORE_BG_METRIC_BUCKET_SIZE_DV = 100;
    public static final int METRICSTORE_DB_METRIC_BUCKET_SIZE_DV = 500;
    public static final int METRICSTORE_CUSTOM_METRIC_BUCKET_SIZE_DV = 100;

    public static final String ELLIPSIS = "..";
    public static final String SEQUENCENAME_MAX_LENGTH_ELLIPSIS = ELLIPSIS;
    /**
     * Computes 150 - "..".length() = 150 - 2 = 148, so a name cut to 148 characters plus the
     * two-character ellipsis totals 150. Because of the length() call, this is not a compile-time
     * constant: it is evaluated when the interface is initialised, and a change to ELLIPSIS
     * carries through without editing this line.
     */
    public static final int SEQUENCENAME_MAX_LENGTH = 150 - SEQUENCENAME_MAX_LENGTH_ELLIPSIS.length();
    public static final int WEBTRANS_TRACKER_DROP_THRESHOLD_DV = 10;
    public static final short BG_SEQUENCE_TRACKER_DROP_THRESHOLD_DV = 50;
    public static final int WEBTRANS_TRACE_EXTERNAL_COMPONENTS_THRESHOLD_DV = 30;
    public static final int BG_SEQUENCE_TRACE_EXTERNAL_COMPONENTS_THRESHOLD_DV = 40;
    public static final boolean BG_SEQUENCE_TRACKING_ENABLED_DV = true;
    public static final Boolean BG_SEQUENCE_TRACE_ENABLED_DV = true;
    public static final float BG_SEQUENCE_TRACE_THRESHOLD_DV = 5f;
    public static final short BG_SEQUENCE_SAMPLING_FACTOR_DV = 1;
    public static final Boolean WEBTRANS_MEMORY_ALLOC_ENABLED_DV = true;
    public static final Boolean BG_SEQUENCE_MEMORY_ALLOC_ENABLED_DV = true;

    public static final int JVM_POLLING_INTERVAL_DV = 5; //Seconds
    public static final int THREAD_DUMP_MAX_DEPTH_DV = 20;
    public static final boolean WEBTRANS_NAMING_USE_REQUEST_URL_DV = false;
    public static final boolean WEBTRANS_NAMING_USE_METHOD_NAME_DV = false;
    public static final String TRANSACTION_ENCODING_CHARSET_DV = "UTF-8";

    //Indices used for intermediate count data collection
    //-----------------------------------------------------------------------------------
    public static final int METHOD_CALL_COUNT_INDEX = 0;
    /**
     * The three indices 0, 1 and 2 are consecutive, so an array addressed by all of them needs at
     * least three slots.
     */
    public static final int EXTERNAL_CALL_COUNT_INDEX = 1;
    public static final int SQL_CALL_COUNT_INDEX = 2;
    //-----------------------------------------------------------------------------------
    public static final boolean TRACKER_DROP_THRESHOLD_AUTODETECT_DV = true;
    /**
     * No configuration key is declared for this default of 150.
     */
    public static final int INCREMENTAL_TRACE_COUNT_DV = 150;
    public static final boolean AGENT_DEBUG_MODE_DV = false;
    public static final int AGENT_DEBUG_DURATION_DV = 2 * 60 * 60;//in seconds; two hours
    public static final int AGENT_POLLING_INTERVAL_DV = 60;

    public static final boolean SMART_PACKAGE_FILTER_ENABLED_DV = true;
    public static final boolean CAPTURE_EXTERNAL_CALLS_HOST_DETAILS_DV = true;
    public static final boolean CAPTURE_HTTP_NETWORK_BYTES_DV = true;

    public static final boolean DISTRIBUTED_TRACING_ENABLED_DV = true;
    /**
     * A fixed length of 12 with no configuration key.
     */
    public static final int DISTRIBUTED_TRACING_ID_LENGTH = 12;
    public static final boolean USE_ACTUAL_HOSTNAME_DV = false;
    public static final boolean APPLY_HOST_LICENSE_DV = false;
    public static final boolean CAPTURE_JMX_METRICS_DV = true;
    public static final boolean DATA_CACHING_ENABLED_DV = false;
    /**
     * 60 * 60 * 1000L = 3,600,000 milliseconds, which is one hour; the long literal makes the
     * multiplication long. DATA_CACHING_ENABLED_DV pairs with the key DATA_CACHING, whose literal
     * is data.retention.
     */
    public static final long DATA_RETENTION_THRESHOLD_DV = 60 * 60 * 1000L;
    public static final boolean CAPTURE_JVM_METRICS_DV = true;

    public static final boolean STANDARDIZE_MEMORY_POOLS_DV = false;

    public static final boolean IDENTIFY_TAGS_DV = true;

    /**
     * The constant named ART_ENABLED uses the key literal capture.all.traces. It defaults to
     * false, the old format defaults to true, and the span type defaults to
     * ARTConstants.SpanType.ALL.
     */
    public static final String ART_ENABLED = "capture.all.traces";
    public static final String OLD_FORMAT_ENABLED = "old.format.enabled";
    public static final String ART_CAPTURE_SPAN_TYPE = "art.capture.span.type";

    public static final boolean ART_ENABLED_DV = false;
    public static final boolean OLD_FORMAT_ENABLED_DV = true;
    public static final ARTConstants.SpanType ART_CAPTURE_SPAN_TYPE_DV = ARTConstants.SpanType.ALL;

    public static final String IS_DATAEXPORTER_ENABLED = "data.exporter.enabled";
    public static final String DATAEXPORTER_HOST = "data.exporter.host";
    public static final String DATAEXPORTER_STATUS_PORT = "data.exporter.status.port";
    public static final String DATAEXPORTER_DATA_PORT = "data.exporter.data.port";

    public static final boolean IS_DATAEXPORTER_ENABLED_DV = false;
    public static final String DATAEXPORTER_HOST_DV = "localhost";
    /**
     * The status port 20021 and the data port 20022 differ by one; the host default is localhost.
     */
    public static final int DATAEXPORTER_STATUS_PORT_DV = 20021;
    public static final int DATAEXPORTER_DATA_PORT_DV = 20022;
    public static final boolean THREAD_PROFILING_ENABLED_DV = true;
    public static final int THREAD_PROFILING_DURATION_DV = 5 * 60;//in seconds; hence, 5 minutes
    public static final int THREAD_SAMPLING_INTERVAL_DV = 60;//in seconds; hence, 1 minutes
    public static final int THREAD_PROFILING_INTERVAL_DV = 8 * 60 * 60;//in seconds

    public static final int TP_INSTRUMENT_TOP_N_METHODS_DV = 50;
    public static final int PROFILING_STACKTRACE_DEPTH_DV = 200;

    /**
     * The proxy host and port keys have no defaults. The user name and password default to empty
     * strings, and BEHIND_PROXY_DV, further down, is false.
     */
    public static final String BEHIND_PROXY = "behind.proxy";
    public static final String PROXY_SERVER_HOST = "proxy.server.host";
    public static final String PROXY_SERVER_PORT = "proxy.server.port";
    public static final String PROXY_AUTH_USERNAME = "proxy.auth.username";
    public static final String PROXY_AUTH_USERNAME_DV = "";
    public static final String PROXY_AUTH_PASSWORD = "proxy.auth.password";
    public static final String PROXY_AUTH_PASSWORD_DV = "";

    /**
     * The port defaults to 3128 and the refresh interval to 60; the enabled and host keys have no
     * defaults. The info endpoint is a path that begins and ends with a slash, and the cache file
     * name ends in .json.
     */
    public static final String MID_SERVER_ENABLED = "midserver.enabled";
    public static final String MID_SERVER_HOST = "midserver.host";
    public static final String MID_SERVER_PORT = "midserver.port";
    public static final int MID_SERVER_PORT_DV = 3128;
    public static final String MID_SERVER_REFRESH_INTERVAL = "midserver.refresh.interval";
    public static final int MID_SERVER_REFRESH_INTERVAL_DV = 60;
    public static final String MID_SERVER_INFO_ENDPOINT = "/local/midserver/info/";
    public static final String MID_SERVER_CACHE_FILENAME = "mscache.json";

    public static final Boolean BEHIND_PROXY_DV = false;

    public static final String CLOUD_ID = "cloud.instance.id";

    //constants to check autoscaling environment
    public static final String IS_AUTOSCALING_ENV = "is.autoscale.environment";
    /**
     * Platform names as upper-case literals, next to the autoscaling key above them; KUBERNETES
     * follows in its own group.
     */
    public static final String AWS = "AWS";
    public static final String AZURE = "AZURE";
    public static final String DOCKER = "DOCKER";
    public static final String GCP = "GCP";
    public static final String OPENSHIFT = "OPENSHIFT";

    //Kubernetes specific constants
    public static final String KUBERNETES = "KUBERNETES";
    /**
     * Holds the environment variable name HOSTNAME.
     */
    public static final String K8S_HOSTNAME_ENV = "HOSTNAME";


    public static final String SMART_SAMPLER_ENABLED = "smart.sampler.enabled";
    public static final String SMART_SAMPLER_CPU_THRESHOLD = "smart.sampler.cpuThreshold";
    public static final String SMART_SAMPLER_USEDMEMORY_THRESHOLD = "smart.sampler.usedMemoryThreshold";

    public static final Boolean SMART_SAMPLER_ENABLED_DV = true;
    /**
     * Both sampler thresholds default to 70 and are marked as percentages.
     */
    public static final int SMART_SAMPLER_CPU_THRESHOLD_DV = 70; //percentage
    public static final int SMART_SAMPLER_USEDMEMORY_THRESHOLD_DV = 70; //percentage

    /**
     * No default constant exists; the milliseconds unit comes only from the trailing comment.
     */
    public static final String COMMUNICATION_TIMEOUT = "apminsight.communications.timeout";//in Milliseconds

    public static final String ASYNC_TRACKERS_TTL = "async.tracker.ttl";
    /**
     * TimeUnit gives 2 minutes = 120,000 ms for the tracker time-to-live and 10 seconds = 10,000
     * ms for the check interval, so one time-to-live spans 12 check intervals.
     */
    public static final long ASYNC_TRACKERS_TTL_DV = TimeUnit.MINUTES.toMillis(2);
    public static final String ASYNC_QUEUE_CHECK_INTERVAL = "async.queue.check.interval";
    public static final long ASYNC_QUEUE_CHECK_INTERVAL_DV = TimeUnit.SECONDS.toMillis(10);

    /**
     * A fixed cap of 20 with no configuration key.
     */
    public static final int MAX_ASYNC_TRACKERS_PER_TXN = 20;
    public static final String RT_INCLUDE_ASYNC_TIME = "rt.include.async.time";
    public static final boolean RT_INCLUDE_ASYNC_TIME_DV = true;

    /**
     * A display label containing a space, not a dotted configuration key.
     */
    public static final String REMOTE_IP_KEY = "Remote IP";

    public static final String SYS_ENV_APMINSIGHT_AGENT_HOMEPATH = "APMINSIGHT_AGENT_HOMEPATH";
    /**
     * The agent home path in environment and property forms; the "ap_java_homepath" command-line
     * option maps to the property form.
     */
    public static final String SYS_PROP_APMINSIGHT_AGENT_HOMEPATH = "apminsight.agent.homepath";
    public static final String SYS_ENV_ONEAGENT_CONF_FILE = "APMINSIGHT_AUTOPROFILER_CONF_FILEPATH";//autoprofiler.conf path
    public static final String SYS_PROP_ONEAGENT_CONF_FILE = "autoprofiler.conf.file";
    /**
     * ONE_CONF_* values are upper-case keys. The license key literal here differs from
     * SYS_ENV_LICENSE_KEY.
     */
    public static final String ONE_CONF_LICENSE_KEY="APMINSIGHT_LICENSEKEY";
    public static final String ONE_CONF_AGENT_START_TIME="APMINSIGHT_AGENT_START_TIME";
    public static final String ONE_CONF_AGENT_ID="APMINSIGHT_AGENT_ID";

    /**
     * A default with no matching key in this interface.
     */
    public static final boolean ADDITION_FROM_ONEAGENT_DV = false;

    public static final String ONE_CONF_APMINSIGHT_MONITOR_GROUP = "APMINSIGHT_MONITOR_GROUP";
    public static final String ONE_CONF_APMINSIGHT_HOST = "APMINSIGHT_HOST";
    public static final String ONE_CONF_APMINSIGHT_PROXY_URL = "APMINSIGHT_PROXY_URL";
    /**
     * The data exporter host and ports also have property keys declared above, with defaults of
     * localhost, 20022 and 20021 in the order of these three lines.
     */
    public static final String ONE_CONF_APMINSIGHT_DATAEXPORTER_HOST = "APMINSIGHT_DATAEXPORTER_HOST";
    public static final String ONE_CONF_APMINSIGHT_DATAEXPORTER_DATA_PORT = "APMINSIGHT_DATAEXPORTER_DATA_PORT";
    public static final String ONE_CONF_APMINSIGHT_DATAEXPORTER_STATUS_PORT = "APMINSIGHT_DATAEXPORTER_STATUS_PORT";

    public static final String SERVER_MONITOR_KEY_CONF = "SERVER_MONITOR_KEY";

    //the following are used inside the agent
    public static final String SYS_PROP_PROCESS_UID = "apminsight.process.uid";
    /**
     * The process identifier and monitoring rule name appear in three forms: these system
     * properties, the SYS_ENV_ names below, and the ap_process_uid and ap_rule_name command-line
     * options, which the map sends to these properties.
     */
    public static final String SYS_PROP_PROCESS_MONITORING_RULE_NAME = "apminsight.process.rulename";

    public static final String SYS_ENV_PROCESS_UID = "APMINSIGHT_PROCESS_UID";
    public static final String SYS_ENV_PROCESS_MONITORING_RULE_NAME = "APMINSIGHT_PROCESS_MONITORING_RULE_NAME";

    /**
     * Each of these four options is a key in CMDLINE_TO_SYSPROP_MAP.
     */
    public static final String CMDLINE_AUTOPROF_PROCESS_UID = "ap_process_uid";
    public static final String CMDLINE_AUTOPROF_RULE_NAME = "ap_rule_name";
    public static final String CMDLINE_AUTOPROF_CONF = "ap_conf_file";
    public static final String CMDLINE_AUTOPROF_AGENT_HOMEPATH = "ap_java_homepath";

    public static final String AUTOPROFILER_VERSION_CONF = "AUTOPROFILER_VERSION";
    public static final String K8S_OPERATOR_VERSION_CONF = "OPERATOR_VERSION";


    public static final String APMINSIGHT_ENV_NODE_NAME = "APMINSIGHT_ENV_NODE_NAME";
    public static final String APMINSIGHT_ENV_WORKLOAD_NAME = "APMINSIGHT_ENV_WORKLOAD_NAME";

    //the following are used in command line
    public static final String CMDLINE_APPNAME="appname";
    /**
     * "ap" sets the proxy and "aph" sets the APM host, so the two option names differ by one
     * letter. "ld" maps to a log-directory property that has no named constant.
     */
    public static final String CMDLINE_LICENSE_KEY = "lk";
    public static final String CMDLINE_APPLICATION_NAME = "an";
    public static final String CMDLINE_AGENT_SERVER_PORT = "asp";
    public static final String CMDLINE_AGENT_PROXY = "ap";
    public static final String CMDLINE_LOG_DIR = "ld";
    public static final String CMDLINE_MONITOR_GROUP = "mg";
    public static final String CMDLINE_MONITOR_TAGS = "mt";
    public static final String CMDLINE_APM_HOST = "aph";

    // Constants related to instance file entries
    public static final String IJ_APPNAME="AppName";
    /**
     * These entry names use capitalised words, unlike the dotted configuration keys.
     */
    public static final String IJ_CONNECTPORT="RegisteredPort";
    public static final String IJ_INSTANCEDIR="InstanceDir";
    public static final String IJ_CREATION_TIME="CreationTime";
    public static final String INSTANCES_JSON_DIRNAME="APM_Java_Instances";

    public static final String AUTO_APPNAME_DETECTION_ENABLED = "auto.appname.enabled";
    public static final String APPEND_PROFILE_TO_AUTO_APPNAME = "append.profile.autoappname";

    /**
     * Both automatic application-name settings default to false.
     */
    public static final boolean AUTO_APPNAME_DETECTION_ENABLED_DV = false;
    public static final boolean APPEND_PROFILE_TO_AUTO_APPNAME_DV = false;

    //maps command line option names to their system property names
    public static final Map<String, String> CMDLINE_TO_SYSPROP_MAP=new HashMap<String,String>(){{

                    // Keys are command-line option names and values are system property names. The
                    // anonymous HashMap subclass fills the map in its instance initializer when
                    // the interface is initialized. An option with no entry here is not
                    // translated through this map.
                    put(CMDLINE_AUTOPROF_CONF,SYS_PROP_ONEAGENT_CONF_FILE);
                    // For example, the option ap_java_homepath becomes the property
                    // apminsight.agent.homepath.
                    put(CMDLINE_AUTOPROF_AGENT_HOMEPATH, SYS_PROP_APMINSIGHT_AGENT_HOMEPATH);
                    put(CMDLINE_AUTOPROF_RULE_NAME,SYS_PROP_PROCESS_MONITORING_RULE_NAME);
                    put(CMDLINE_AUTOPROF_PROCESS_UID,SYS_PROP_PROCESS_UID);
                    // Both "an" here and "appname" below map to apminsight.application.name. Their
                    // keys are distinct, so neither put overwrites the other.
                    put(CMDLINE_APPLICATION_NAME,SYS_PROP_APPLICATION_NAME);
                    put(CMDLINE_AGENT_SERVER_PORT,SYS_PROP_SERVER_PORT);
                    put(CMDLINE_AGENT_PROXY,SYS_PROP_AGENT_PROXY);
                    put(CMDLINE_LICENSE_KEY,SYS_PROP_LICENSE_KEY);
                    put(CMDLINE_MONITOR_GROUP,SYS_PROP_SITE24X7_MONITOR_GROUP);
                    put(CMDLINE_MONITOR_TAGS,SYS_PROP_SITE24X7_TAGS);
                    put(CMDLINE_APM_HOST,SYS_PROP_APM_HOST);//NO I18N
                    put(CMDLINE_APPNAME,SYS_PROP_APPLICATION_NAME);
                    // The log directory property is given inline as a literal.
                    put(CMDLINE_LOG_DIR,"apminsight.log.dir");
                }};

    /**
     * The key literal data.retention is named DATA_CACHING, and the time key pairs with
     * DATA_RETENTION_THRESHOLD_DV, which is one hour in milliseconds.
     */
    public static final String DATA_CACHING = "data.retention";
    public static final String DATA_RETENTION_THRESHOLD = "data.retention.time";

    //Data retention thresh unit conversions
    public static final long MILLIS_TO_MINUTES = 60 * 1000L;
    public static final long MILLIS_TO_HOURS = 60 * MILLIS_TO_MINUTES;
    public static final long MILLIS_TO_DAYS = 24 * MILLIS_TO_HOURS;

    public static final String BG_SEQUENCE_AUTO_DISCOVERY_ENABLED = "autodiscover.bgtransactions.enabled";
    public static final boolean BG_SEQUENCE_AUTO_DISCOVERY_DV = true;
    /**
     * Analysis is capped at 24 cycles by default. Auto discovery defaults to true and tree
     * printing to false.
     */
    public static final String BG_SEQUENCE_MAX_SCHEDULED_ANALYSIS_COUNT = "autodiscover.bgtransactions.maxcycles";
    public static final int BG_SEQUENCE_MAX_SCHEDULED_ANALYSIS_COUNT_DV = 24;
    public static final String BG_SEQUENCE_PRINT_PROFILE_TREE = "autodiscover.bgtransactions.printtree";
    public static final boolean BG_SEQUENCE_PRINT_PROFILE_TREE_DV = false;

    /**
     * The business-rule field names that follow mix camel case, as in dataSource, with single
     * lower-case words.
     */
    public static final String BUSINESS_TRANSACTION_RULES = "transaction.business.rules";

    public static final String BUSINESS_RULES = "rules";
    public static final String BUSINESS_RULE_ID = "id";
    public static final String BUSINESS_RULE_DATASOURCE = "dataSource";
    public static final String BUSINESS_RULE_VALUE = "value";
    public static final String BUSINESS_TRANSACTION_CONDITION = "condition";
    public static final String BUSINESS_TRANSACTION_GROUPING_ALLOWED = "grouping";

    /**
     * These data source values name parts of a request or response: path, httpMethod and headers
     * for requests, and statusCode and headers for responses.
     */
    public static final String BR_DS_REQUEST_PATH = "request.path";
    public static final String BR_DS_REQUEST_METHOD = "request.httpMethod";
    public static final String BR_DS_REQUEST_HEADERS = "request.headers";
    public static final String BR_DS_RESPONSE_STATUS = "response.statusCode";
    public static final String BR_DS_RESPONSE_HEADER = "response.headers";

    public static final String DB_QUERY_MAX_LENGTH = "apm.maxlen.dbquery";
    /**
     * The default maximum length is 4096 for database queries and 512 for HTTP query strings.
     */
    public static final int DB_QUERY_MAX_LENGTH_DV = 4096;
    public static final String HTTP_QUERY_STRING_MAX_LENGTH = "apm.maxlen.httpquerystr";
    public static final int HTTP_QUERY_STRING_MAX_LENGTH_DV = 512;
    /**
     * Parameter limits with no configuration keys: a value length of 1024, 10 values per key, 30
     * parameters and a key length of 256.
     */
    public static final int PARAM_VALUE_MAX_LENGTH_DV = 1024;
    public static final int PARAM_MAX_VALUES_PER_KEY_DV = 10;
    public static final int PARAMS_MAX_SIZE_DV = 30;
    public static final int PARAM_KEY_MAX_LENGTH_DV = 256;

    /**
     * Both limits are 256, the same as the parameter key length.
     */
    public static final int THREAD_NAME_MAX_LENGTH_DV = 256;
    public static final int HTTP_HOST_MAX_LENGTH_DV = 256;

    /**
     * No default constant is declared for this key.
     */
    public static final String VULNERABLE_DEPENDENCIES_CHECK_ENABLED="vulnerable.dependencies.check.enabled";
}

/*
 * Shared string keys for the JSON payload that the art classes build, plus one nested enum. The
 * classes in this package implement the interface so they can use the keys unqualified. The
 * top-level envelope keys wrap the application, transaction and span sections. Long, readable keys
 * name transaction-level fields, and short keys name per-span fields.
 */
package com.calvodex.apminsight.agent.art;

public interface ARTConstants {
    /**
     * Transaction-level keys that TransactionInfo writes. Several of them match TransactionInfo's
     * own field names, so a key can be traced to its field by its value.
     */
    public static final String CONNECT_INFO = "connect_info";
    public static final String MISC_INFO = "misc_info";
    public static final String ASYNC = "async";
    public static final String TRANSACTION_TYPE = "transaction_type";
    public static final String DISTRIBUTED_TRACE_COUNT = "dt_count";

    public static final String TXN_RESP_CODE = "httpcode";
    public static final String BYTES_IN = "bytes_in";
    public static final String BYTES_OUT = "bytes_out";
    public static final String TXN_THREAD_ID = "thread_id";
    public static final String TXN_START_TIME = "s_time";
    public static final String TXN_END_TIME = "e_time";
    public static final String TXN_CPU_TIME = "cputime";
    public static final String MEMORY_ALLOCATION = "memalloc";

    public static final String HTTP_HOST = "http_host";
    public static final String HTTP_METHOD = "http_method_name";
    public static final String HTTP_QUERY_STR = "http_query_str";
    public static final String TRACE_ID = "trace_id";
    public static final String SESSION_ID = "session_id";

    /**
     * TXN_NAME carries the root tracker's unnormalized sequence name when TransactionInfo
     * serializes it.
     */
    public static final String TXN_NAME = "t_name";
    public static final String THREAD_NAME = "thread_name";

    /**
     * CUSTOM_PARAMS, HTTP_HEADERS and HTTP_INPUT_PARAMS hold maps from a name to a list of strings
     * in TransactionInfo. SpanInfo does not use these keys.
     */
    public static final String CUSTOM_PARAMS = "custom_params";
    public static final String HTTP_HEADERS = "http_headers";
    public static final String HTTP_INPUT_PARAMS = "http_input_parms";
    public static final String BG_INPUT_PARAMS = "bckgrnd_input_params";
    public static final String APP_PARAM_SUM = "sum";
    public static final String APP_PARAM_AVG = "average";

    /**
     * SpanInfo emits this key as a Boolean that is true when the span's tracker is a
     * CallerAsyncRootTracker.
     */
    public static final String IS_ASYNC_TRACKER = "ar";

    /**
     * Per-span keys that SpanInfo writes. The flags IS_EXTERNAL and IS_ERROR are sent as the ints
     * 1 or 0, not as booleans.
     */
    public static final String IS_EXTERNAL = "ex";
    public static final String IS_FAULT = "if";
    public static final String IS_ERROR = "ie";
    public static final String EXT_CALL_PORT = "pn";
    public static final String EXT_CALL_HOST = "hn";
    public static final String METHOD_START_TIME = "st";
    public static final String METHOD_END_TIME = "et";
    public static final String METHOD_NAME = "fn";
    public static final String COMPONENT_NAME = "cn";
    public static final String SPAN_ID = "si";
    public static final String PARENT_SPAN_ID = "psi";
    public static final String QUERY = "qs";
    public static final String DB_NAME = "dn";
    public static final String DISTRIBUTED_TRACING = "dt";
    public static final String STACKTRACE = "mst";
    /**
     * EXCEPTION_INFO holds a list of ExceptionInfo objects. Each of those objects uses the
     * ERROR_TIME, ERROR_CLASS and ERROR_STR keys below.
     */
    public static final String EXCEPTION_INFO = "ei";
    public static final String PRIORITY = "pr";
    public static final String METHOD_ORDER = "mo";
    public static final String LINE_NUMBER = "linenumber";
    public static final String ERROR_TIME = "time";
    public static final String ERROR_CLASS = "err_clz";
    public static final String ERROR_FILENAME = "filename";
    public static final String ERROR_LEVEL = "level";
    public static final String ERROR_STR = "str";

    /**
     * Envelope keys that ARTData uses: APM wraps everything, DATA is set to true, and METHOD_INFO
     * nests a map whose only key is SPAN_INFO.
     */
    public static final String APM = "apm";
    public static final String DATA = "data";
    public static final String APPLICATION_TYPE = "application_type";
    public static final String APPLICATION_NAME = "application_name";
    public static final String INSTANCE_ID = "instance_id";
    public static final String APPLICATION_INFO = "application_info";
    public static final String TXN_INFO = "transaction_info";
    public static final String METHOD_INFO = "method_info";
    public static final String SPAN_INFO = "span_info";
    /**
     * A nested enum in an interface is implicitly static, so code refers to it as
     * ARTConstants.SpanType.
     */
    public static enum SpanType {ALL, EXT, ROOT};
}

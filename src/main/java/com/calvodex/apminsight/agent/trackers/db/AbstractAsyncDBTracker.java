/*
 * Records timing metrics and builds readable descriptions for database calls traced under an
 * asynchronous caller-root tracker. This class never assigns queries, rowsCount or
 * batchQueriesCount, and only rewrites queries and serverAddress in place. quit runs first: it
 * captures a stack trace for calls slower than the configured SQL trace threshold and reads the
 * literal-removal setting. generateMetric depends on that setting and feeds a component metric
 * plus three response-time metrics from the shared store. The signature methods and getMoreData
 * read the same fields, and a null queries array switches all of them to a generic "Query" form.
 */
package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.MetricName;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.StackTrace;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class AbstractAsyncDBTracker extends CallerAsyncRootTracker implements DatabaseTracker, MetricConstants {

    /**
     * Null means no query text was captured: isMetricHolded turns false, and generateMetric then
     * records only the component metric. More than one entry is reported as a batch in
     * getNormalizedSignature.
     */
    protected String queries[];
    protected String serverAddress;
    /**
     * Filled by quit only for slow calls, or lazily by collectStackTrace, so it may stay null
     * until one of them runs.
     */
    protected StackTraceElement[] stackTraceElements = null;
    /**
     * Copied from config in quit; standardizeQueries and generateMetric read it, so they must run
     * after quit to see the configured value.
     */
    protected boolean shouldRemoveQueryLiterals;
    /**
     * -1 means no row count; the signature and getMoreData omit rows in that case.
     */
    protected int rowsCount = -1;
    /**
     * -1 means not a batch; 0 or more is the execution count of the single batched statement.
     */
    protected int batchQueriesCount = -1;

    public AbstractAsyncDBTracker(PointcutProperties pointcutProps, Object thiz, Object[] args) {
        super(pointcutProps, thiz, args);
        // Marks the tracker as a leaf of the trace tree.
        isLeafTracker = true;
    }

    /**
     * super.quit runs first so that duration is final before it is compared with the threshold.
     */
    protected void quit() {
        super.quit();
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            // Only calls slower than the SQL trace threshold keep a stack trace and are registered
            // as the sequence's most recent delayed SQL.
            if (duration > seqSpace.getConfig().getSqlTraceThreshold()) {
                stackTraceElements = Thread.currentThread().getStackTrace();
                seqSpace.setRecentDelayedSql(this);
            }
            // This line sits in the same try block, so if the stack dump throws first, the flag
            // keeps its previous value.
            shouldRemoveQueryLiterals = seqSpace.getConfig().shouldRemoveQueryLiterals();
        } catch (Throwable e) {
            JavaAgent.logger.warn("Unable to dump thread stack trace. Exception: " + e.getMessage() + " Try adding permission to dump thread stack trace in your security policy");
        }
    }

    /**
     * Reuses the frames captured in quit when present, so a slow call reports where it ended
     * rather than where this method is called.
     */
    @Override
    public StackTrace collectStackTrace() {
        if (stackTraceElements == null) {
            stackTraceElements = Thread.currentThread().getStackTrace();
        }
        return new StackTrace(stackTraceElements);
    }

    /**
     * Rewrites each entry in place through QueryParser, applying the literal-removal flag read in
     * quit; a null array is left untouched.
     */
    protected void standardizeQueries() {
        if (queries != null) {
            for (int i = 0; i < queries.length; i++) {
                queries[i] = QueryParser.standardizeQuery(queries[i], shouldRemoveQueryLiterals);
            }
        }
    }

    /**
     * Returns true only when queries is non-null. The component metric is updated in every case
     * with exclusive time, duration minus childTrackersDuration.
     */
    public boolean generateMetric(final SequenceHeader seqHeader, int childTrackersDuration, MetricData metricData) {
        serverAddress = InetAddressUtil.standardizeServerAddress(serverAddress);
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), serverAddress, duration - childTrackersDuration, isErroneous());
        if (isMetricHolded()) {
            final String contextName = seqHeader.getContextName();
            final String seqNameSpace = seqHeader.getRootTracker().getSequenceNameSpace();
            final MetricStore metricStore = MetricStoreController.getMetricStore();
            // The anonymous MetricName makes getNameSpace return the context name, so this
            // all-database metric and the per-operation metric below are shared per context. The
            // table-level metric is keyed by the sequence namespace instead.
            final String metricName_db_level = "db" + "/" + "all" + "/" + "all" + "/" + "dummy-db";
            final ResponseTimeMetric metric_db_level = (ResponseTimeMetric) metricStore.getMetric(new MetricName(contextName, "", metricName_db_level) {
                public String getNameSpace() {
                    return getContextName();
                }
            }, MetricType.RESPONSETIME, false).getMetricData();
            metric_db_level.setContextName(contextName);
            // The all-database metric gets the whole call's duration once, before it is split
            // across queries.
            if (isErroneous()) {
                metric_db_level.recordErroneousData(duration);
            } else {
                metric_db_level.recordData(duration);
            }
            // Integer share per query, e.g. duration 100 with 3 queries gives 33 to each operation
            // metric. This reassigns the field, so later readers of duration see the share.
            duration = duration / queries.length;
            for (int i = 0; i < queries.length; i++) {
                String query = queries[i];
                if (query != null) {
                    try {
                        if (shouldRemoveQueryLiterals) {
                            // The stripped text is written back into queries, so getMoreData and
                            // the signatures later show the query without literals.
                            query = queries[i] = QueryLiteralRemover.removeLiterals(query);
                        }
                        QueryInfo queryInfo = QueryParser.getQueryInfo(query);
                        String metricName_opn_level = "";
                        String metricName_opn_table_level = "";
                        // For a parsed SELECT on users, the names are "db/select/all/dummy-db" and
                        // "db/SELECT/users/dummy-db".
                        if (queryInfo != null) {
                            metricName_opn_level = "db" + "/" + queryInfo.getOperation().toLowerCase(Locale.ENGLISH) + "/" + "all" + "/" + "dummy-db";
                            metricName_opn_table_level = "db" + "/" + queryInfo.getOperation().toUpperCase(Locale.ENGLISH) + "/" + queryInfo.getTable() + "/" + "dummy-db";
                        } else {
                            // An unparsable query of 20 characters or fewer becomes its own
                            // table-level metric name under the select operation. A longer one is
                            // skipped here but still counted in the all-database metric.
                            if (useOrginalQuery(query)) {
                                metricName_opn_level = "db/select/all/dummy-db";
                                metricName_opn_table_level = "db" + "/" + query + "/" + " " + "/" + "dummy-db";
                            } else {
                                continue;
                            }
                        }
                        final ResponseTimeMetric metric_opn_level = (ResponseTimeMetric) metricStore.getMetric(new MetricName(contextName, "", metricName_opn_level) {
                            public String getNameSpace() {
                                return getContextName();
                            }
                        }, MetricType.RESPONSETIME, false).getMetricData();
                        metric_opn_level.setContextName(contextName);
                        final ResponseTimeMetric metric_opn_table_level = (ResponseTimeMetric) metricStore.getMetric(contextName, seqNameSpace, metricName_opn_table_level, MetricType.RESPONSETIME, false).getMetricData();
                        metric_opn_table_level.setContextName(contextName);
                        if (isErroneous()) {
                            metric_opn_level.recordErroneousData(duration);
                            metric_opn_table_level.recordErroneousData(duration);
                        } else {
                            metric_opn_level.recordData(duration);
                            metric_opn_table_level.recordData(duration);
                        }
                        // For a single batched statement, each of the three metrics gets one extra
                        // record of -1 per execution beyond the first. For example,
                        // batchQueriesCount 5 adds four such records after the real one.
                        if (queries.length == 1 && batchQueriesCount > -1) {
                            for (int bc = batchQueriesCount; bc > 1; bc--) {
                                metric_db_level.recordData(-1);
                                metric_opn_level.recordData(-1);
                                metric_opn_table_level.recordData(-1);
                            }
                        }
                    } catch (Exception e) {
                        // A failure is logged per query and the loop goes on, so one bad query
                        // does not stop metrics for the rest.
                        String error = MessageFormat.format("Exception while generating metric for query: {0} Sequence: {1}", query, seqNameSpace);
                        JavaAgent.logger.log(Level.WARN, error, e);
                    }
                }
            }
            return true;
        }
        return false;
    }

    public String getTrackerSignature() {
        StringBuilder signature = new StringBuilder();
        signature.append(getTrackerSignaturePrefix());
        signature.append(pointcutProperties.getComponent());
        if (isMetricHolded()) {
            if (batchQueriesCount < 0) {
                // Only the first query names the operation and table when the call is not a batch.
                QueryInfo queryInfo = QueryParser.getQueryInfo(queries[0]);
                if (queryInfo != null) {
                    signature.append(" - ");
                    signature.append(queryInfo.getOperation().toUpperCase(Locale.ENGLISH));
                    signature.append(" - ");
                    signature.append(queryInfo.getTable());
                } else {
                    signature.append(" Query");
                }
            } else {
                signature.append(" - BatchQuery: ");
                signature.append(batchQueriesCount);
                signature.append(" Queries");
            }
        } else {
            signature.append(" Query");
        }
        if (rowsCount > -1) {
            signature.append(" - Rows: " + rowsCount);
        }
        if (!StringUtils.isEmptyString(serverAddress)) {
            signature.append(" - ");
            try {
                signature.append(serverAddress.split("/")[1]);
            } catch (Exception e) {
                signature.append(serverAddress);
            }
        }
        if (isErroneous()) {
            signature.append(" Error: ");
            signature.append(error.getClass().getSimpleName());
        }
        return signature.toString();
    }

    /**
     * Leaves out rows, server and error so that repeated calls of the same statement produce equal
     * text. Batch status here comes from queries.length, e.g. three queries give " - BatchQuery: 3
     * Queries".
     */
    public String getNormalizedSignature() {
        StringBuilder signature = new StringBuilder();
        signature.append(getTrackerSignaturePrefix());
        signature.append(pointcutProperties.getComponent());
        if (isMetricHolded()) {
            if (queries.length == 1) {
                QueryInfo queryInfo = QueryParser.getQueryInfo(queries[0]);
                if (queryInfo != null) {
                    signature.append(" - ");
                    signature.append(queryInfo.getOperation().toUpperCase(Locale.ENGLISH));
                    signature.append(" - ");
                    signature.append(queryInfo.getTable());
                } else {
                    signature.append(" Query");
                }
            } else {
                signature.append(" - BatchQuery: ");
                signature.append(queries.length);
                signature.append(" Queries");
            }
        } else {
            signature.append(" Query");
        }
        return signature.toString();
    }

    /**
     * Adds display details to addInfo and returns the same map. With null queries the map is
     * returned unchanged.
     */
    public Map<String, Object> getMoreData(Map<String, Object> addInfo) {
        if (queries == null) {
            return addInfo;
        }
        String allQueries = "";
        Set<String> dbOperations = new HashSet<String>();
        for (String query : queries) {
            // Each query is followed by an HTML line break, so the joined text renders one query
            // per line.
            allQueries += query + "<br/>";
            QueryInfo queryInfo = QueryParser.getQueryInfo(query);
            if (queryInfo != null) {
                // The set keeps one "SELECT/users" entry however many queries hit the same
                // operation and table.
                dbOperations.add(queryInfo.getOperation().toUpperCase(Locale.ENGLISH) + "/" + queryInfo.getTable());
            }
        }
        // Gives the single batched statement a prefix such as "[Batch - 3 times] ", with "time"
        // for a count of 1.
        if (batchQueriesCount > -1 && queries.length == 1) {
            allQueries = "[Batch - " + batchQueriesCount + " " + (batchQueriesCount == 1 ? "time" : "times") + "] " + allQueries;
        }
        addInfo.put("query", allQueries);
        if (!dbOperations.isEmpty()) {
            addInfo.put("db_opn", dbOperations);
        }
        if (rowsCount > -1) {
            addInfo.put("rows", rowsCount);
        }
        if (!isErroneous()) {
            // Added only for successful calls; the frames are those from quit or
            // collectStackTrace.
            addInfo.put("stacktrace", new StackTrace(getStackTraceElement()));
        }
        return addInfo;
    }

    public boolean isMetricHolded() {
        return queries != null;
    }

    public StackTraceElement[] getStackTraceElement() {
        return stackTraceElements;
    }

    /**
     * The 20-character cap limits which unparsed query texts can become metric names in
     * generateMetric.
     */
    protected boolean useOrginalQuery(String query) {
        return query.length() <= 20;
    }

    /**
     * Hashing follows the pointcut, while equals matches no object, not even this one, so every
     * tracker stays distinct in equality checks.
     */
    public int hashCode() {
        return pointcutProperties.hashCode();
    }

    public boolean equals(Object obj) {
        return false;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String[] getQueries() {
        return queries;
    }
}

/*
 * Runs a loop that takes finished sequence headers from SequenceHeaderQueue and turns each into
 * metrics, ART data and possibly a stored trace. doProcessing first drops callee async roots,
 * ignored HTTP error codes and scanner user agents, then normalizes the sequence. When the data
 * exporter is enabled, it only pushes ART data. Otherwise it picks the metric namespace, builds a
 * fresh TransactionTraceProfile and walks the tracker tree through produceMetrics. It then calls
 * produceTrace, whose getTraceReason reads what the walk recorded. The current namespace, span ID
 * set and profile are instance fields rewritten for each sequence, so these steps must run in this
 * order on one thread.
 */
package com.calvodex.apminsight.agent.sequence.process;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.RawTransactionData;
import com.calvodex.apminsight.agent.art.processor.ARTQueue;
import com.calvodex.apminsight.agent.business.txn.BusinessTransactionRuleEvaluator;
import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.metric.TraceReason;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.ErrorRecordRegistry;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.sequence.SequenceTrace;
import com.calvodex.apminsight.agent.sequence.SequenceTraceStore;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.sequence.TransactionTraceProfile;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.trackers.api.CustomAPITracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.util.LRUMap;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

public class SequenceProcessor implements Runnable {

    /**
     * Volatile so that a stop() call from another thread is seen by the loop; it is checked only
     * between sequences.
     */
    private volatile boolean stopFlag = false;
    /**
     * With the post-decrement in run(), the thread sleeps one second after every 121 doProcessing
     * calls that return without throwing. A throwing call skips the decrement.
     */
    private static final short REST_AFTER = 120; // sequences processed before giving the processor a short rest
    
    private String currSequenceNameSpace = null;
    private Set<Integer> spanIdSet = new HashSet<Integer>();    
    private TransactionTraceProfile txnTraceProfile = null;
    /**
     * Maps a namespace to the profile of the first trace stored for it, so produceTrace keeps one
     * trace per namespace. It is static, so it is shared by all instances, and each run() call
     * replaces it with a new map.
     */
    private static LRUMap<String, TransactionTraceProfile> txnTraceProfileHolder = null;

    /**
     * Matched as substrings of the lowercased first User-Agent value, so the entries must stay
     * lowercase.
     */
    private List<String> userAgentsToIgnore = Arrays.asList(
        "sqlmap", "nikto", "acunetix", "nessus", "burpsuite", "nmap", "dirbuster", "zap", "w3af", "netsparker", "qualys", "arachni"
    );

    @Override
    public void run() {
        JavaAgent.logger.info("SequenceProcessor " + Thread.currentThread().getName() + " started.")        ;
        // Capacity 150.
        txnTraceProfileHolder = new LRUMap<>(150);
        short restAfter = REST_AFTER;
        while (!stopFlag) {
            try {
                doProcessing();
                if(restAfter--==0){
                    Thread.sleep(1000);
                    restAfter = REST_AFTER;
                }
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN, "[SequenceProcessor]", th);
            }
        }
        JavaAgent.logger.info(Thread.currentThread().getName() + " quiting.");
    }

    private void doProcessing() throws Exception {

        SequenceHeader sh = SequenceHeaderQueue.take();
        RootTracker rootTracker = sh.getRootTracker();
        if(rootTracker!=null){
            // The error registry entry is removed for every sequence with a root tracker,
            // including those dropped by the filters below.
            ErrorRecordRegistry.getInstance().remove(rootTracker.getTraceID());
        }
        // Callee async roots get no metrics here.
        if (rootTracker == null || rootTracker instanceof CalleeAsyncRootTracker) {
            return;
        }

        if(rootTracker instanceof WebSeqRootTracker) {
            try {
                int statusCode = ((WebSeqRootTracker) rootTracker).getHttpRespCode();
                String statusCodeStr = String.valueOf(statusCode);

                Pattern httpCodesToIgnore = sh.getApplicationConfig().getWebSeqConfig().getHTTPErrorsToIgnorePattern();
                Pattern httpCodesToTrack = sh.getApplicationConfig().getWebSeqConfig().getHTTPErrorsToTrackPattern();

                // Only codes of 400 or more can be dropped here. They are dropped if the ignore
                // pattern matches the whole code, or if a track pattern is set and does not match
                // it. For example, a track pattern of 5\d\d drops a 404 but keeps a 503.
                if (statusCode >= 400 && (
                        (httpCodesToIgnore.matcher(statusCodeStr).matches()) || (httpCodesToTrack != null && !httpCodesToTrack.matcher(statusCodeStr).matches())
                        )
                ) {
                    return;
                }
                Map httpHeaders = ((WebSeqRootTracker) rootTracker).getRequestHttpHeaders();
                if(httpHeaders != null){
                    // Header values are held as lists, and only the first value under the exact
                    // key "User-Agent" is checked.
                    List valuesList = (List) httpHeaders.get("User-Agent");
                    if (valuesList != null && !valuesList.isEmpty()) {
                        String userAgent = valuesList.get(0).toString().toLowerCase();
                        if (userAgentsToIgnore.stream().anyMatch(userAgent::contains)) {
                            JavaAgent.logger.debug("Dropping transaction {} with user agent: {}", sh.getUnnormalizedSeqNameSpace(), userAgent);
                            return;
                        }
                    }
                }
                
            } catch (Exception e) {
                // Any failure in these filters is only logged, and the sequence is still
                // processed.
                JavaAgent.logger.error("[Seq Processor] Error occurred while evaluating HTTP status code "+e.getMessage());
            }
        }

        try {
            sh.normalizeSequenceData();     //normalizing
        } catch (Throwable th) {
            // A normalization failure is logged, and the sequence continues with whatever data it
            // has.
            JavaAgent.logger.warn("[Seq Processor] Error occurred while normalizing sequence data "+th.getMessage());
        }
        // While the data exporter is enabled a sequence gives only its ART data, which
        // ARTDataDispatcher sends to the exporter: no metrics and no trace.
        boolean isARTCaptured = JavaAgent.getInstance().getAgentConfig().isARTEnabled() || sh.getApplicationConfig().isKeyTxnCaptureAllTraces();
        if (JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()) {
            if (isARTCaptured) {
                ARTQueue.getInstance().push(new RawTransactionData(sh));
            }
            return;
        }

        boolean isBusinessTxn = false;
        BusinessTransactionRuleEvaluator evaluator = sh.getApplicationConfig().getBusinessTransactionRuleEvaluator();
        isBusinessTxn = evaluator.evaluate(sh);
        // A business transaction that may not be grouped gets its own namespace built from the
        // unnormalized name, so each raw name gets a separate metric. All other sequences use the
        // normalized namespace.
        if(isBusinessTxn && !evaluator.isGroupingAllowed()) {
            currSequenceNameSpace = sh.getSequenceType().getSequenceNamespacePrefix() + rootTracker.getUnnormalizedSeqName();
        }
        else{
            currSequenceNameSpace = rootTracker.getSequenceNameSpace();
        }

        if(isBusinessTxn){
            JavaAgent.logger.debug("Business txn identified. name: "+currSequenceNameSpace);
        }
        
        // A new profile for each sequence. produceMetrics and SeqMiscellaneousMetricsGenerator
        // fill it, and getTraceReason and produceTrace read it.
        txnTraceProfile = new TransactionTraceProfile();
        txnTraceProfile.setDuration(rootTracker.getDuration());
        boolean isWebSeq = sh.getSequenceType()==SequenceType.WEB_HTTP;
        if(isWebSeq && rootTracker instanceof WebSeqRootTracker){
            txnTraceProfile.setIsDistributedTrace(((WebSeqRootTracker)rootTracker).isDTHeaderPresent());
        }
        
        // Clearing the set keeps cycle detection in produceMetrics limited to this sequence.
        spanIdSet.clear();
        MetricType metricType = isWebSeq ? MetricType.APDEX : MetricType.BACKGROUND;
        MetricStore metricStore = MetricStoreController.getMetricStore();
        // The casts below require this metric's data to be both a ResponseTimeMetric and a
        // ComponentMetric.
        Metric metric = metricStore.getMetric(sh.getContextName(), currSequenceNameSpace, metricType.getDisplayName(), metricType, false);
        ((ResponseTimeMetric)metric.getMetricData()).setContextName(sh.getContextName());
        ((ComponentMetric)metric.getMetricData()).markAsBusinessTxn(isBusinessTxn);
        // This must run before produceTrace, because the trace reason depends on the external call
        // count gathered during the walk.
        produceMetrics((AbstractTracker) rootTracker, metric.getMetricData(), sh);
        SeqMiscellaneousMetricsGenerator.produceMetrics(sh, txnTraceProfile, metric.getMetricData());
        if(isARTCaptured){
            ARTQueue.getInstance().push(new RawTransactionData(sh));
        }
        // A background sequence with fewer than two trackers never reaches trace selection; every
        // other sequence does.
        if(sh.getSequenceType() != SequenceType.BACKGROUND || sh.getTotalTrackersCount()>=2) {
            produceTrace(sh);
        }
    }

    /**
     * Walks one sibling chain, first recursing into each tracker's child chain, and passes that
     * child total to generateMetric. It returns the summed durations of the chain, leaving out
     * CallerAsyncRootTracker entries. For example, A(30) with child C(10), followed by B(20),
     * gives A a child duration of 10 and returns 50.
     */
    int produceMetrics(AbstractTracker tracker, MetricData metricData, SequenceHeader sh) {
        int siblingsDuration = 0;
        while (tracker != null) {
            // A repeated span ID hash ends the current chain, which stops a cyclic tracker graph
            // from looping forever.
            if (!spanIdSet.add(tracker.getSpanID().hashCode())) {
                JavaAgent.logger.trace("Infinite loop detected. Fixing it. Txn: {}:{}",currSequenceNameSpace, tracker.getTrackerSignature());
                break;
            }
            int childDuration = 0;
            childDuration = produceMetrics(tracker.child, metricData, sh);
            tracker.generateMetric( sh, childDuration, metricData);
            if (!(tracker instanceof CallerAsyncRootTracker)) {
                siblingsDuration += tracker.getDuration();
            }
            
            if(tracker.isExternalTracker()){
                txnTraceProfile.incrementExtCallCount();
            }   
            if(tracker instanceof DatabaseTracker){
                txnTraceProfile.addSQLTime(tracker.getDuration());
            }
            if(tracker instanceof CustomAPITracker && !((CustomAPITracker)tracker).isCompleted()){
                // Clearing the link on the tracker itself ends this chain here, and any later walk
                // of the same tree also stops here.
                tracker.sibling = null;
            }
            tracker = tracker.sibling;
        }
        return siblingsDuration;
    }

    /**
     * Stores a trace for the current sequence when getTraceReason gives a reason. Synthetic
     * traces, and configs that allow duplicates, are stored under a key with a random suffix, so
     * each one is kept. Otherwise one trace per namespace is kept, and holder profiles decide
     * whether a new trace replaces it or is added beside it.
     */
    public void produceTrace(SequenceHeader sh) {

        AbstractSequenceConfig config = sh.getSequenceConfig();
        if(!config.isSeqTraceEnabled()){
            return;
        }
        int traceReason = getTraceReason(sh);
        txnTraceProfile.setTraceReason(traceReason);
        // A reason of 0 means no condition in getTraceReason matched.
        if(traceReason == 0){
            return;
        }
        ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
        if(traceReason== TraceReason.SYNTHETIC_MONITORING_TRACE.getValue()) {
            SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace+String.valueOf(threadLocalRandom.nextLong()), sh, traceReason,true);
        }
        else if(config.canTraceDuplicate()){            
            SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace+String.valueOf(threadLocalRandom.nextLong()), sh, traceReason); 
        }
        else{
            // The holder entry is written only when none exists, so later sequences are compared
            // against that first profile.
            TransactionTraceProfile traceProfile = txnTraceProfileHolder.get(currSequenceNameSpace);
            if(traceProfile == null){
                SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace, sh, traceReason);
                txnTraceProfileHolder.put(currSequenceNameSpace, txnTraceProfile);
                return;
            }

            boolean highProfileFlag = traceProfile.isHighProfile(txnTraceProfile);
            if(!highProfileFlag){
                return;
            }

            traceReason = traceProfile.getTraceReason();
            SequenceTrace existingTrace = SequenceTraceStore.get(currSequenceNameSpace);
            // If the store no longer has a trace for this namespace, a new one is built under the
            // plain namespace key.
            if(existingTrace == null){
                SequenceTraceStore.constructTraceAndPut(currSequenceNameSpace, sh, traceReason);
                return;
            }
           
            SequenceTrace seqTrace = new SequenceTrace(sh, traceReason);
            // A NEW_EXCEPTION reason, or an existing trace with a larger reason value, keeps the
            // existing trace and adds this one under a random-suffixed key. Otherwise this trace
            // replaces the stored one.
            if(traceReason== TraceReason.NEW_EXCEPTION.getValue() || existingTrace.getTraceReason() > traceReason){
                SequenceTraceStore.put(currSequenceNameSpace+String.valueOf(threadLocalRandom.nextLong()), seqTrace);
            }else{
                SequenceTraceStore.replace(currSequenceNameSpace, seqTrace);                
            }
        }
    }
    /**
     * Returns the first matching reason in priority order: synthetic key, erroneous sequence,
     * distributed trace header, delayed SQL, external call count, then duration. Both thresholds
     * use strict greater-than, so with an external component count of 3, four calls qualify but
     * three fall through to the duration check.
     */
    private int getTraceReason(SequenceHeader sh){
        RootTracker rootTracker = sh.getRootTracker();       
        if(rootTracker instanceof WebSeqRootTracker &&  ((WebSeqRootTracker)rootTracker).getSyntheticKey()!= null){
            return TraceReason.SYNTHETIC_MONITORING_TRACE.getValue();
        }
        else if(sh.isSequenceErroneous()){
            return TraceReason.POINTCUT_EXPERIENCED_EXCEPTION.getValue();
        }
        else if(txnTraceProfile.isDistributedTrace()){
            return TraceReason.DISTRIBUTED_TRACE_PRESENT.getValue();
        }
        else if(sh.getRecentDelayedSql() != null){
            return TraceReason.SQL_EXECUTION_DELAYED.getValue();
        }        

        AbstractSequenceConfig config = sh.getSequenceConfig();
        if(txnTraceProfile.getExternalCallCount() > config.getTraceAfterExternalComponentCount()){
            return TraceReason.HIGH_EXT_COMPONENT_THROUGHPUT.getValue();
        }
        else if(txnTraceProfile.getDuration() > config.getSeqTraceThreshold()){
            return TraceReason.SEQUENCE_HIGH_RESPONSETIME.getValue();
        } 
        return 0;
    }
    
    public void stop() {
        stopFlag = true;
        JavaAgent.logger.info("SequenceProcessor " + Thread.currentThread().getName() + " stopping.");
    }

    public static void clearTransactionTraceProfiles() {
        // Clears the holder, so the next sequence in each namespace is treated as that namespace's
        // first trace again.
        txnTraceProfileHolder.clear();
    }
}

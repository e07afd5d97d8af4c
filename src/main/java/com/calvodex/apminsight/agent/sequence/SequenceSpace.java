/*
 * Keeps one transaction's tracker tree per thread, held in a ThreadLocal, and decides whether the
 * finished tree is queued for reporting. transformTracker accepts each new tracker: the first must
 * be a root tracker, which sets up context, config, sampling and the starting CPU and memory
 * readings. attachTracker links trackers through child and sibling fields, where the newest
 * tracker's sibling points back to its previous sibling or its parent. cleanAndUpdate runs as each
 * tracker finishes and either keeps it or splices it out through dropTracker. When the root
 * finishes, a SequenceHeader is built and queued, and closeSeqSpace clears the thread's space.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceAnalyser;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceStore;
import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.config.KeyTransactionUtil;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.service.profiler.TransactionProfilerService;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.tracing.exception.PointcutErrorRecord;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.LoopTracker;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;
import com.calvodex.apminsight.agent.trackers.db.QueryHolder;
import com.calvodex.apminsight.agent.trackers.httpclient.IHttpClientTracker;
import com.calvodex.apminsight.agent.trackers.micronaut.MicronautNettyTracker;
import com.calvodex.apminsight.agent.trackers.netty.ChannelDuplexTracker;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

public final class SequenceSpace implements JavaAgentConstants {

    /**
     * Each thread gets its own space, and the first get() after closeSeqSpace removes the entry
     * creates a fresh one with a new sentinel root.
     */
    public static final ThreadLocal<SequenceSpace> SEQUENCE_BOOK = new ThreadLocal<SequenceSpace>(){
        protected SequenceSpace initialValue(){
            return new SequenceSpace();
        }
    };

    private RootTracker tRoot; //Stores root tracker - tracker without a parent
    private AbstractTracker tOpen; //Stores the tracker to which a child tracker will be appended

    /**
    * A Closed tracker refers a child based on certain decision taken. If there is an open tracker
    * then the tClosed will be added as a sibling of an open tracker else added as a child
    */
    private AbstractTracker tClosed; //Holds the closed tracker reference when next tracker is not known

    /**
     * Besides the states listed, 3 is set by checkAndArrestSequence once twice the maximum tracker
     * count is reached, and transformTracker then refuses every tracker.
     */
    public byte listenBlockFlag = -1; // -1 -> notListening 0 -> listening 1 -> Tracking blocked, Seq discarded 2 -> Creating blocked & further trackers ignored

    /**
     * Trackers attached to the tree; it drives the arrest limits and the root-close decision.
     */
    private int tCount = 0;

    public boolean isShowMethodDesc;

    private QueryHolder queryHolder;

    //Persisted after a sequence is tracked zero at start
    private SequenceType seqType;
    private ContextInfo context;
    private ApplicationConfig appConfig;
    private AbstractSequenceConfig seqConfig;
    private SequenceBag<ErrorRecord> errorRecordBag;
    private Map<String,List<String>> customParams = null;

    private DatabaseTracker recentDelayedSql;  //to hold delayed(big) SQL

    private long seqThreadTotalCpuTime = -1;
    private long seqThreadMemoryAlloc = -1;

    //tracker counts by kind {0-internal, 1-external, 2-db}
    private int[] trackersCount = {0,0,0};
    private int  iteratorTrackerCount = 0;
    private Integer trackerDropThreshold;
    private List<CallerAsyncRootTracker> asyncTrackerBag;
    private boolean sequenceQueuedForProcessing = false;

    private boolean bypassSampling; // stores if sampling factor should be made to 1

    //When LoopTracker starts its execution openLoopTracker is pushed and removed when it finishes executing
    public Stack<LoopTracker> openLoopTracker = new Stack<LoopTracker>();

    private SequenceSpace(){
        // The sentinel sits in both tRoot and tClosed, so the test tClosed == tRoot in
        // transformTracker marks a space where no real root has arrived yet.
        tRoot = createSentinalTracker();
        tClosed = (AbstractTracker) tRoot;
        tOpen = null;
        errorRecordBag = new SequenceBag<ErrorRecord>(20);
    }

    public Tracker transformTracker(Tracker tracker){
        if(tracker != null && !(tracker instanceof VoidTracker)){
            // First tracker of the space: only a RootTracker can start a sequence; any other first
            // tracker closes the space and returns null.
            if(tClosed == tRoot ){
                if(tracker instanceof RootTracker) {
                    tRoot = (RootTracker) tracker;
                    // Checked early because updateDiscardFlag, reached below, skips sampling when
                    // this is already true.
                    bypassSampling = bypassSampling || JavaAgent.getInstance().getAgentConfig().isARTEnabled();
                    seqType = tRoot.getSequenceType();
                    boolean isWebSeq =  seqType == SequenceType.WEB_HTTP;
                    // Web sequences get a context keyed by the root's context path, created if
                    // absent; all other kinds share the default context.
                    context = !isWebSeq ? ContextInfoManager.getInstance().getDefaultContextInfo() : ContextInfoManager.getInstance().createContextInfoIfNotExists(((AbstractRootTracker) tRoot).getContextPath(), null, AgentState.MANAGED.toString(), new Properties());
                    appConfig = KeyTransactionUtil.ifKeyTxnGetConfig(tRoot.getSequenceName());
					// Without an application name the root is not attached, and the space is closed.
					if(StringUtils.isEmptyString(JavaAgent.getInstance().agentConfig.getApplicationName())) {
						closeSeqSpace();
						return null;
					}
                    // A key-transaction config wins; otherwise the context's config is used.
                    if(appConfig == null){
                        appConfig = context.getConfig();
                    }
					isShowMethodDesc = appConfig.isShowMethodDesc;
                    seqConfig = isWebSeq ? appConfig.getWebSeqConfig() : appConfig.getBackgroundSeqConfig();
                    bypassSampling = bypassSampling || JavaAgent.getInstance().getAgentConfig().isARTEnabled() || appConfig.isKeyTxnCaptureAllTraces(); // if KEy txn is found set the flag true
                    // Channel duplex roots skip the discard decision here, and NettyServerTracker
                    // below makes it later.
                    if(!(tracker instanceof ChannelDuplexTracker))
                        updateDiscardFlag(); // Netty manages discard by itself
                    recordSeqThreadTotalCpuTime();
                    recordSeqThreadMemoryAlloc();
                    // A per-namespace agent setting overrides the sequence config's drop
                    // threshold, which cleanAndUpdate uses to decide whether a short tracker is
                    // kept.
                    trackerDropThreshold = JavaAgent.getInstance().getAgentConfig().getDropThreshold(tRoot.getSequenceNameSpace());
                    trackerDropThreshold = (trackerDropThreshold == null) ? seqConfig.getTrackerDropTreshold() :  trackerDropThreshold;
                }
                else {
                    // A non-root first tracker may still hint at an unknown background job, so the
                    // current stack is stored for auto-discovery before the space is closed.
                    if(StackTraceStore.isStackTraceStoreInitialized && JavaAgent.getInstance().agentConfig.isBgSequenceAutoDiscoveryEnabled() && StackTraceAnalyser.canAcceptStackTraces()){
                        StackTraceElement[] currentStackTrace = Thread.currentThread().getStackTrace();
                        StackTraceStore.addToStackTracesList(currentStackTrace);
                    }
                    closeSeqSpace();
                    return null;
                }
            }

            if(tracker instanceof NettyServerTracker) {
                //for root request to client content
                updateDiscardFlag();
                // Netty server trackers re-run the discard decision; when sampling or filters
                // block the sequence, this tracker is refused.
                if(listenBlockFlag == 1) {
                    return null;
                }
            }

            // Kind index: 2 for database, 1 for external, 0 for internal, so a database tracker is
            // counted as database even if external.
            int index = tracker instanceof DatabaseTracker ? 2 : tracker.isExternalTracker()?1:0;
            trackersCount[index]++;

            if(listenBlockFlag == 3) return null;

            // At state 2 internal trackers are refused while external and database trackers still
            // attach; at 3, checked above, everything is refused.
            return listenBlockFlag == 2 && index == 0 ? null : attachTracker((DefaultTracker)tracker);
        }
        return tracker;
    }

    private Tracker attachTracker(DefaultTracker tracker){
        // The current thread is handed to the transaction profiler for every tracker that reaches
        // this point.
        TransactionProfilerService.addTxnToProfiler(Thread.currentThread().getId());

        // On the first attachment the error bag is registered under the root's trace ID so errors
        // can be linked to this sequence.
        if(tCount == 0 && tRoot != null){
            try{
                ErrorRecordRegistry.getInstance().onRootTrackerIdentified(tRoot.getTraceID(),this.errorRecordBag);
            }catch(Throwable th){
                JavaAgent.logger.warn("Exception registering ErrorRecordBag for traceId {}: {}", tRoot.getTraceID(), th.getMessage());
            }
        }
        // Inside an open loop the child belongs to the loop tracker, so the count made in
        // transformTracker is undone and tCount is not raised.
        if(!openLoopTracker.isEmpty()) {
            int index = tracker instanceof DatabaseTracker ? 2 : tracker.isExternalTracker()?1:0;
            trackersCount[index]--;
            openLoopTracker.peek().transformChildTracker(tracker);
            checkAndArrestSequence();
            return tracker;
        }

        // After a tracker closes, the new one becomes its sibling: the closed one points forward
        // to it and it points back to the closed one. The sentinel root makes the real root take
        // this path.
        if(tClosed != null){
            tracker.sibling = tClosed;
            tClosed.sibling = tracker;
            tOpen = tracker;//update tOpen reference
            tClosed = null;
        }
        else {
            // The same tracker again, or a child under a leaf tracker, is refused without raising
            // tCount, though its kind was already counted.
            if(tracker.equals(tOpen) || tOpen.isLeafTracker()) return null;
            // Nesting case: the new tracker is the open tracker's child and its sibling field
            // points back to that parent.
            tOpen.child = tracker;
            tracker.sibling = tOpen;
            tOpen = tracker;
        }
        tCount++;
        checkAndArrestSequence();
        return tracker;
    }

    /**
     * Called when a tracker finishes; decides whether it stays in the tree, and on the root builds
     * and queues the sequence.
     */
    public void cleanAndUpdate(Tracker tracker){
        if(tracker instanceof VoidTracker) return; // default to voidTracker
        // Async caller roots without errors are collected so the header can carry them; this bag
        // also lets a single-tracker background sequence pass.
        if(tracker instanceof CallerAsyncRootTracker && !((AbstractTracker) tracker).isErroneous()){
            if(asyncTrackerBag == null) asyncTrackerBag = new ArrayList<>(20);
            asyncTrackerBag.add((CallerAsyncRootTracker) tracker);
        }

        // While a loop is open, finishing trackers are handled by the innermost loop, including
        // the root, which is only logged.
        if(!openLoopTracker.isEmpty()){
            if(tracker == tRoot ) JavaAgent.logger.debug("Error rootTracker inside loop "+tRoot.getSequenceName()+" "+openLoopTracker.peek());
            openLoopTracker.peek().cleanAndUpdate((AbstractTracker) tracker);
            return;
        }
        if(tracker instanceof LoopTracker && !((LoopTracker) tracker).isTraceable()) {
            dropTracker((AbstractTracker) tracker);
            return;
        }

		//sequence which get closed without getting disconnected
        if(tracker instanceof MicronautNettyTracker && !((MicronautNettyTracker) tracker).isTrackingComplete()){
            dropTracker((AbstractTracker) tracker);
            return;
        }

        AbstractTracker t = (AbstractTracker) tracker; tracker = null;

        // For nested database trackers of the same class, the innermost one replaces this one in
        // the tree. The predecessor's forward sibling or parent's child link is redirected to it,
        // and one tracker is removed from the counts. Otherwise the database tracker's children
        // are discarded.
        if(t instanceof DatabaseTracker){
            AbstractTracker leafTracker = AbstractTracker.getLeafTracker(t);
            if(leafTracker != t && t.getClass().equals(leafTracker.getClass())){
                // A sibling pointer that loops back to t means t.sibling is a previous sibling,
                // not the parent.
                if(t.sibling.sibling == t)t.sibling.sibling = leafTracker;
                else
                    t.sibling.child = leafTracker;

                leafTracker.sibling = t.sibling;
                t = leafTracker;
                tCount--;
                trackersCount[2]--;
            }
            else
                t.child = null;
        }

        // A tracker is kept if it is the root, lasts at least the drop threshold, is external or
        // erroneous, or is an async root or a loop; for example, with a threshold of 20, an
        // internal call of 5 ms is dropped.
        if(t == tRoot || t.getDuration() >= trackerDropThreshold.intValue() || t.isExternalTracker() || t.isErroneous() || t instanceof CallerAsyncRootTracker || t instanceof LoopTracker){
            tClosed = t;
            // Clearing the back pointer fixes this tracker as closed, so the next tracker becomes
            // its sibling through attachTracker.
            t.sibling = null;
            tOpen = null;
            if(t == tRoot) {
                // A sequence blocked by sampling or filters, flag 1 or higher, is still sent if it
                // has more than one tracker; a URL-skip match always stops it.
                boolean pass = listenBlockFlag < 1|| tCount > 1;
                pass = pass && !((SequenceFilterByUrl.isSkip(tRoot.getSequenceName())));
                if(seqType == SequenceType.BACKGROUND) {
                    pass = pass && (tRoot.isExternalTracker() || asyncTrackerBag !=null || tCount > 1); // background sequence with single tracker is traced if it is external(outgoing external call)
                    if(tRoot instanceof IHttpClientTracker && StackTraceStore.isStackTraceStoreInitialized && JavaAgent.getInstance().agentConfig.isBgSequenceAutoDiscoveryEnabled() && StackTraceAnalyser.canAcceptStackTraces()){
                        StackTraceElement[] currentStackTrace = Thread.currentThread().getStackTrace();
                        StackTraceStore.addToStackTracesList(currentStackTrace);
                    }
                }

                if(pass){
                    SequenceHeader seqHeader = new SequenceHeader();

                    // CPU time and memory are the difference between the readings at root start
                    // and now; -1 means the reading was not taken, so the header field is left
                    // unset.
                    if(seqThreadTotalCpuTime != -1) {
                        long initalTotalCpuTime = seqThreadTotalCpuTime;
                        if(recordSeqThreadTotalCpuTime() != -1){
                            seqThreadTotalCpuTime -= initalTotalCpuTime;
                            seqHeader.setSeqCpuTimeInNanoSec(seqThreadTotalCpuTime);
                        }
                    }
                    if(seqThreadMemoryAlloc != -1){
                        long initalTotalMemoryAlloc = seqThreadMemoryAlloc;
                        if(recordSeqThreadMemoryAlloc() != -1){
                            seqHeader.setSeqMemoryAllocInBytes(seqThreadMemoryAlloc - initalTotalMemoryAlloc);
                        }
                    }

                    Thread currThread = Thread.currentThread();
                    TransactionProfilerService.removeTxnFromProfiler(currThread.getId());

                    seqHeader.setUnnormalizedSeqNameSpace(tRoot.getSequenceNameSpace());
                    seqHeader.setSequenceType(seqType);
                    seqHeader.setApplicationConfig(appConfig);
                    seqHeader.setErrorRecords(errorRecordBag);
                    seqHeader.setRootTracker(tRoot);
                    seqHeader.setSequenceThreadId(currThread.getId());
                    seqHeader.setSequenceThreadName(currThread.getName());
                    seqHeader.setRecentDelayedSql(recentDelayedSql);
                    seqHeader.setTrackersCount(trackersCount);
                    seqHeader.setCustomParams(customParams);
                    seqHeader.setAsyncTrackerBag(asyncTrackerBag);
                    seqHeader.setContextName(seqType == SequenceType.WEB_HTTP ? ((AbstractRootTracker) tRoot).getContextPath() : context.getContextName());
                    // Async sequences go to the async processor and others to the shared queue;
                    // the add result records whether it was queued so closeSeqSpace keeps the
                    // error registry entry.
                    pass = seqHeader.isAsyncSequence() ? JavaAgent.getInstance().getAgentService().getAsyncSeqProcessor().addToQueue(seqHeader) : SequenceHeaderQueue.add(seqHeader);
                    sequenceQueuedForProcessing = pass;
                }
                closeSeqSpace();
            }
        }
        else {
            dropTracker(t);
        }
    }

    /**
     * An erroring tracker is always removed from the tree; removing the root closes the whole
     * space.
     */
    public void cleanAndUpdateOnTrackerError(final Tracker tracker){
        if(tracker instanceof VoidTracker) return;//default to voidTracker
        dropTracker((AbstractTracker)tracker);
    }

    /**
     * Removes t and moves its children up to t's place: they follow the previous sibling, or
     * become the parent's children.
     */
    void dropTracker(AbstractTracker t){
        // Dropping the root discards the whole sequence.
        if(t == tRoot ) {
            closeSeqSpace(); t = null; return;
        }

        if(t instanceof LoopTracker) {
            ((LoopTracker)t).child = null; //make child as null since we dont consider any trackers inside loop.
        }

        // Walks t's child chain to its last child, which becomes the new closed, or open, tracker
        // after the splice.
        AbstractTracker temp = t.child;
        AbstractTracker extClosed = null;
        while(temp != null){
            extClosed = temp;
            temp = temp.sibling;
        }
        temp = null;
        AbstractTracker nominee = t.sibling;
        // A previous sibling that points forward to t means t follows a closed sibling; t's
        // children, or nothing, take its slot after that sibling.
        if(nominee.sibling == t){
            tClosed = t.child == null ? nominee : extClosed;
            nominee.sibling = t.child;
            nominee = null;
        }
        else {

            // t was the first child: its parent becomes open again when t had no children;
            // otherwise the last promoted child is both open and closed.
            tOpen = t.child == null ? nominee : extClosed;
            tClosed = t.child == null ? null : extClosed;

            nominee.child = t.child;
            nominee = null;
        }
        t = null;
        // Re-enables listening after a drop, even if an arrest flag was set.
        listenBlockFlag = 0; // update listenBlockFlag to start recording next trackers if they are separated and does not have common root.
        tCount--;
        trackersCount[0]--;
    }

    /**
     * The first matching check sets flag 1: an inactive context, tracking disabled in the sequence
     * config, or a URL skip rule. If none match and sampling is bypassed, the flag keeps its
     * value, -1 on a new space.
     */
    protected void updateDiscardFlag()
    {

        //check if context active
        if(context != null && !context.isActive())
            listenBlockFlag = 1;

        // check whether seqConfig of current active context is enabled or disabled
        else if(!seqConfig.isTrackingEnabled())
        {
            listenBlockFlag = 1;
        }
        //should we listen to tracker
        else if(SequenceFilterByUrl.isSkip(tRoot.getSequenceName())){
            listenBlockFlag = 1;
        }
        //If we are not bypassing Sampling(ART or KT present) , then sampling factor will be check and corresponding listenBlockFlag value will be set
        else if(!bypassSampling){
            updateDiscardFlagBySamplingFactor();
        }

    }

    /**
     * Keeps one in every samplingFactor sequences per namespace using the metric's shared counter.
     * With a factor of 3, counter values 0 and 3 are listened and 1 and 2 are discarded. A factor
     * of 1 or less, or a missing metric, leaves the flag unchanged.
     */
    private void updateDiscardFlagBySamplingFactor() {
        short samplingFactor = seqConfig.getSamplingFactor();
        String seqNameSpace = tRoot.getSequenceNameSpace();

        if(samplingFactor > 1){
            Metric metric = null;
            if(seqType == SequenceType.WEB_HTTP) {
                metric = MetricStoreController.getMetricStore().findApdexMetric(seqNameSpace);
            }
            else{
                metric = MetricStoreController.getMetricStore().findBackgroundMetric(seqNameSpace);
            }
            if (metric != null) {
                ResponseTimeMetric rtMetric = (ResponseTimeMetric) metric.getMetricData();
                if ((rtMetric.actualCount.getAndIncrement() % samplingFactor) == 0) {
                    listenBlockFlag = 0;
                    JavaAgent.logger.log(Level.TRACE, "Sequence: {} selected to be listened. sampling value used: {}", seqNameSpace, samplingFactor);
                } else {
                    listenBlockFlag = 1;
                    JavaAgent.logger.log(Level.DEBUG, "Sequence: {} DISCARDED based on sampling factor value: {}", seqNameSpace, samplingFactor);
                }
            }
        }
    }

    protected void closeSeqSpace(){
        // If the sequence was not queued, its error bag entry is removed from the registry, since
        // nothing will consume it.
        if(!sequenceQueuedForProcessing && tRoot != null){
            ErrorRecordRegistry.getInstance().remove(tRoot.getTraceID());
        }
        sequenceQueuedForProcessing = false;
        tRoot = null;
        tOpen = null;
        tClosed = null;
        queryHolder = null;
        // Removing the ThreadLocal entry means the thread's next sequence starts with a new space.
        SEQUENCE_BOOK.remove();
        HandHoldingSpace.SPACE.get().close();
    }

    /**
     * Created lazily, once per space, and cleared by closeSeqSpace.
     */
    public QueryHolder getQueryHolder(){
        if(queryHolder == null){
            queryHolder = new QueryHolder();
        }
        return queryHolder;
    }

    /**
     * Equality checks: with a maximum of 500, internal trackers are blocked at exactly 500
     * attached, and all trackers at exactly 1000.
     */
    protected void checkAndArrestSequence(){
        if(tCount == JavaAgent.getInstance().getAgentConfig().getMaxTrackerInSeq())
        {
            listenBlockFlag = 2;
            JavaAgent.logger.debug("[SequenceSpace] Sequence: " + tRoot.getSequenceNameSpace() + " is blocked to track further. Seq.instore tracker size: " + JavaAgent.getInstance().getAgentConfig().getMaxTrackerInSeq());
        }
        else if(tCount == JavaAgent.getInstance().getAgentConfig().getMaxTrackerInSeq()*2){
            listenBlockFlag = 3;
        }
    }

    /**
    * Placeholder root marking that no sequence has started yet on this thread.
    */
    private RootTracker createSentinalTracker(){
        // Every identity method returns null, so nothing may read a name or type from it before a
        // real root replaces it.
        return new AbstractRootTracker(null, null, null) {
            @Override
            public String getSequenceNameSpace() {
                return null;
            }

            @Override
            protected String assignSequenceName() {
                return null;
            }

            @Override
            public SequenceType getSequenceType() {
                return null;
            }

            @Override
            public String getContextPath() {
                return null;
            }
        };
    }

    public RootTracker getRootTracker(){
        return tRoot;
    }

    public SequenceBag<ErrorRecord> getLogRecordBag(){
        return errorRecordBag;
    }

    public int currentTrackersCount(){
        return tCount;
    }

    /**
     * Used for trackers counted inside loops; it raises tCount directly, without the arrest check.
     */
    public void incrementIteratorTrackerCount(int index){
        trackersCount[index] ++;
        iteratorTrackerCount++;
        tCount++;
    }

    public int getIteratorTrackerCount(){
        return iteratorTrackerCount;
    }

    public Tracker getCurrentOpenTracker()
    {
        return tOpen;
    }

    public AbstractTracker getCurrentClosedTracker()
    {
        return tClosed;
    }

    /**
     * Reads the thread's CPU time only when enabled in the sequence config; otherwise it returns
     * the stored value, -1 if never read.
     */
    private long recordSeqThreadTotalCpuTime(){
        if (seqConfig.isTransactionCpuTimeEnabled()) {
            seqThreadTotalCpuTime = ThreadMxBeanUtil.getCurrThreadTotalCpuTimeInNanoSec();
        }
        return seqThreadTotalCpuTime;
    }

    /**
     * Same pattern as the CPU reading, for bytes allocated by the thread.
     */
    private long recordSeqThreadMemoryAlloc() {
        if(seqConfig.isTransactionMemoryAllocEnabled()) {
            seqThreadMemoryAlloc = ThreadMxBeanUtil.getCurrThreadAllocatedBytes();
        }
        return seqThreadMemoryAlloc;
    }

    /**
     * Exceptions whose class name matches the exclude pattern are not recorded; appConfig must
     * already be set by a root.
     */
    public void markSequenceAsErr(Throwable th){
        if(th != null && !appConfig.excludeExceptionsPattern.matcher(th.getClass().getName()).matches()) {
            ErrorRecord errorRecord = new PointcutErrorRecord(System.currentTimeMillis(), th.getMessage(), new ErrorThrowable(th));
            errorRecordBag.add(errorRecord);
        }
    }

    public void setRecentDelayedSql(DatabaseTracker dbTracker){
        recentDelayedSql = dbTracker;
    }

    /**
     * Up to 30 distinct keys and 10 values per key are kept; anything beyond is logged and
     * ignored.
     */
    public void addCustomParameter(String key, String val){
        if(customParams == null){
            customParams = new HashMap<String, List<String>>();
        }
        List<String> values = customParams.get(key);
        if(values ==  null){
            if(customParams.size() < 30){
                values = new ArrayList<String>();
                values.add(val);
                customParams.put(key, values);
            }
            else{
                JavaAgent.logger.warn("Custom parameters size exceeded the max limit of 30 for transaction: "+tRoot.getSequenceNameSpace()+". Ignoring further parameters for the sequence "+tRoot.getSequenceNameSpace());
            }
        }
        else if(values.size()<10){
            values.add(val);
        }
        else{
            JavaAgent.logger.warn("Custom parameter values size exceeded the max limit of 10 for key: "+key+" in transaction: "+tRoot.getSequenceNameSpace()+". Ignoring further values");
        }
    }

    public void setTransactionName(String customTxnName) {
        ((AbstractRootTracker)tRoot).setCustomSequenceName(customTxnName);
    }

    /**
     * Before a root sets appConfig, the default context's config is returned.
     */
    public ApplicationConfig getConfig()
    {
        return appConfig == null ?  ContextInfoManager.getInstance().getDefaultContextInfo().getConfig() : appConfig;
    }

    public void setBypassSampling(boolean bypassSampling){
        this.bypassSampling = bypassSampling;
    }

    /**
     * The context is set only when a root tracker was accepted, so this is false on a fresh space.
     */
    public boolean isActiveTransaction(){
        return context != null;
    }
}

/*
 * Consumes raw transactions from the shared ARTQueue on a loop thread, turns each into ARTData
 * with transaction info and optional spans, and buffers it in ARTStore under its context. A
 * transaction whose context is not yet registered is not converted: a registrar thread is started
 * to connect the context and that transaction is dropped. The loop runs until shutdown clears the
 * static running flag, and any instance's shutdown clears it. Shutdown also empties the store.
 */
package com.calvodex.apminsight.agent.art.processor;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.ARTConstants;
import com.calvodex.apminsight.agent.art.ARTData;
import com.calvodex.apminsight.agent.art.RawTransactionData;
import com.calvodex.apminsight.agent.art.SpanInfo;
import com.calvodex.apminsight.agent.art.TransactionInfo;
import com.calvodex.apminsight.agent.art.store.ARTStore;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.util.ArrayList;
import java.util.List;

public class ARTDataProcessor implements ARTConstants, Runnable {

    /**
     * Static and volatile so that a shutdown from another thread is seen by the loop. The flag is
     * checked only between items, so a loop blocked in pop keeps waiting until another transaction
     * arrives or the thread is interrupted.
     */
    private static volatile boolean isRunning;
    /**
     * After this many processed transactions the loop sleeps 250 ms; for example, 1,000
     * transactions cost ten pauses, 2.5 s in total.
     */
    private static final short TAKE_A_BREAK = 100;
    private ARTStore artStore = ARTStore.getInstance();

    public ARTDataProcessor(){
        JavaAgent.logger.info("ART data processor initialized");
    }

    @Override
    public void run(){
        short count = 0;
        isRunning = true;

        JavaAgent.logger.info("ART data processor is running");

        while(isRunning){
            try {
                RawTransactionData rawData = ARTQueue.getInstance().pop();
                doProcessing(rawData);
                count++;
                if(count == TAKE_A_BREAK) {
                    Thread.sleep(250);
                    count = 0;
                }
            } catch (InterruptedException e) {
                JavaAgent.logger.warn("[ARTDataProcessor] interrupted, initiating next pickup", e);
            }
        }

        JavaAgent.logger.info("ART Data Processor is finished, quitting now");
    }

    private void doProcessing(RawTransactionData rawData) {
        try{
            // Registration runs on another thread, so each further transaction that arrives while
            // its context is still unregistered starts one more registrar thread.
            if(!rawData.isContextRegistered()){
                initiateRegistration(rawData.getContextInfo());
                return;
            }
            // ROOT keeps only the transaction record; any other span type adds a span list built
            // from the trackers.
            SpanType spanType = JavaAgent.getInstance().agentConfig.getARTCaptureSpanType();
            ARTData artData = new ARTData(rawData.getAppInfo());
            artData.setTxnInfo(new TransactionInfo(rawData));
            if(spanType != SpanType.ROOT){
                List<SpanInfo> spans = generateSpans(rawData.getSpans(), spanType);
                artData.setSpansList(spans);
            }
            artStore.push(rawData.getContextInfo(), artData);
        } catch(IllegalStateException ise){
            JavaAgent.logger.warn("Found mismatch in trackers order, aborting processing of {} Exception: {}",
                                    rawData.getRootTracker().getSequenceNameSpace(), ise.getMessage());
        } catch (Exception e) {
            JavaAgent.logger.warn("[ART processor] Unable to process ART Data ",e);
        }
    }

    private void initiateRegistration(ContextInfo contextInfo){
        WorkerThreadFactory.getInstance().newThread(new ContextRegistrar(contextInfo),"context-registrar").start();
    }

    /**
     * Builds spans in tracker order, numbering them from 0. With ALL every tracker becomes a span,
     * with EXT only external trackers do, and any other type yields an empty list. For example,
     * trackers [internal, external, external] under EXT give spans with indexes 0 and 1.
     */
    private List<SpanInfo> generateSpans(List<Tracker> trackers, SpanType spanType) throws IllegalStateException {
        List<SpanInfo> spans  = new ArrayList<>();
        int spansCount = 0;

        int trackersCount = trackers.size();
        for(Tracker tracker : trackers){
            if(spanType != SpanType.ALL){
                    if (spanType != SpanType.EXT || !tracker.isExternalTracker()) {
                        continue;
                    }
            }

            try {
                // The index is taken before the constructor runs, so a tracker whose SpanInfo
                // fails still uses up a number and the following spans keep their positions,
                // leaving a gap.
                SpanInfo span = new SpanInfo(tracker, spansCount++);
                spans.add(span);
            }
            catch(Throwable th){
                JavaAgent.logger.debug("[ARTDataProcessor] Unable to create SpanInfo for tracker: {}. Exception: {}",tracker.getTrackerSignature(), th.getMessage());
            }
        }
        // A count above the number of trackers aborts this transaction through the
        // IllegalStateException caught in doProcessing.
        if(spansCount > trackersCount){
            throw new IllegalStateException("Tracker order is mixed up, current count value: "+spansCount);
        }

        return spans;
    }

    public void shutdown(){
        isRunning = false;
        artStore.cleanup();
        JavaAgent.logger.info("ARTDataProcessor is shutdown.");
    }

    /**
     * Connects one context through the agent service. Failures are only logged, so a later
     * transaction from the still-unregistered context will try again.
     */
    private class ContextRegistrar implements Runnable{
        private ContextInfo contextInfo;

        public ContextRegistrar(ContextInfo contextInfo){
            this.contextInfo = contextInfo;
        }

        @Override
        public void run() {
            try {
                JavaAgent.getInstance().getAgentService().connect(contextInfo);
            } catch(Throwable th){
                JavaAgent.logger.warn("'"+contextInfo.getContextName()+"' Context registration failed. Exception: "+th.getMessage());
            }
        }
    }
}

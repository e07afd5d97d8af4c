package com.calvodex.apminsight.agent.sequence.process;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Holds sequences whose async calls are still running. Each sequence is forwarded to
 * SequenceHeaderQueue only after every caller async tracker in it has completed.
 */
public class AsyncSequenceProcessor implements Runnable {

    private final ArrayBlockingQueue<SequenceHeader> queue;
    
    private volatile boolean isRunning = true;

    // Constants for log throttling
    private static final int MAX_DETAILED_LOGS = 20; // Log detailed info for first 20 occurrences
    /**
     * These counters are shared by all instances and are only touched inside the synchronized
     * logQueueFull.
     */
    private static int detailedLogCount = 0;
    private static int droppedCount = 0;
    private static long lastSummaryLogTime = System.currentTimeMillis();
    private static final long SUMMARY_LOG_INTERVAL_MS = 60000; // Log summary every 60 seconds


    public AsyncSequenceProcessor() {
        int size = JavaAgent.getInstance().agentConfig.getTrackerStoreSize();
        // The queue is bounded and fair, and its size comes from the tracker store size. offer
        // never blocks, so a full queue drops the header instead of stalling the caller.
        queue = new ArrayBlockingQueue<>(size, true);
        JavaAgent.logger.info("AsyncProcessor wait queue size: " + size);
    }

    /**
     * Synchronized method to handle queue full logging and counting.
     *
     * @param txnName   The name of the transaction being dropped.
     * @param queueSize The current size of the queue.
     * @param context   A string indicating context (e.g., "new txn", "re-queue").
     */
    private static synchronized void logQueueFull(String txnName, int queueSize, String context) {
        // Every drop is counted, including the first MAX_DETAILED_LOGS that are logged one by one.
        // The first summary therefore also covers those.
        droppedCount++;
        long now = System.currentTimeMillis();

        // Log detailed warning for the first MAX_DETAILED_LOGS occurrences
        if (detailedLogCount < MAX_DETAILED_LOGS) {
            JavaAgent.logger.warn("Async wait queue full {}. Dropping txn:{} Current Size:{}", context, txnName, queueSize);
            detailedLogCount++;
        } 
        // Otherwise, check if it's time to log a summary
        else if (now - lastSummaryLogTime >= SUMMARY_LOG_INTERVAL_MS) {
            JavaAgent.logger.warn("Async queue full: {} requests dropped in last minute. Current Size:{}", droppedCount, queueSize);
            droppedCount = 0; // Reset count for the new interval
            lastSummaryLogTime = now;
        }
        // Otherwise, do nothing (keep suppressing logs)
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                // The sleep comes first, so a newly queued header gets at least one interval to
                // finish.
                Thread.sleep(AsyncTracerService.getInstance().getQueueCheckInterval());
                AsyncTracerService.getInstance().invalidateDeadTrackers();
                Set<SequenceHeader> waitingSeqHeaders = new HashSet<SequenceHeader>();

                // Take everything currently waiting; unfinished ones are put back below
                try {
                	JavaAgent.logger.debug("Dumping Async queue. Size: "+queue.size());
                   // Draining into a Set takes a snapshot, so headers put back during this pass
                   // are not looked at again until the next one.
                   queue.drainTo(waitingSeqHeaders);
                } catch (Exception e) {
                    JavaAgent.logger.warn("Error occurred while draining async queue Exception: {}. Queue size: {}. Processed: {}",e.getMessage(),queue.size(),waitingSeqHeaders.size());
                }

                int completed = 0;int waiting=0;
                for (SequenceHeader seqHeader : waitingSeqHeaders) {

                    boolean allTasksCompleted = true;
                    long maxEndtime = 0L;
                    for (CallerAsyncRootTracker asyncTracker : seqHeader.getAsyncTrackersList()) {
                        if (asyncTracker.isTxnCompleted()) {
                            asyncTracker.linkCalleeTracker();
                            // This is the absolute end time, e.g. start 1000 with duration 250
                            // gives 1250.
                            maxEndtime = Math.max(maxEndtime, asyncTracker.getStartTime() + asyncTracker.getDuration());
                        } else {
                        	JavaAgent.logger.info("---- async not completd waiting"+asyncTracker.getSequenceName() +" "+asyncTracker.getPointcutProperties().getSignature());
                            allTasksCompleted = false;
                            waiting++;
                            
                            // The header is re-queued at its first unfinished tracker and then we
                            // break, so it is offered at most once per pass. If the queue is full,
                            // the header is dropped and never reaches SequenceHeaderQueue.
                            if (!queue.offer(seqHeader)) { // Re-adding to queue, use synchronized log method
                                logQueueFull(seqHeader.getRootTracker().getSequenceNameSpace(), queue.size(), "(re-queue)");
                            }
                            break;
                        }
                    }

                    // A header with no async trackers completes at once, with maxEndtime 0.
                    if (allTasksCompleted) {
                        // When the config is enabled, the latest async end time is added to the transaction's total time
                        if (JavaAgent.getInstance().agentConfig.shouldRtIncludeAsyncTime()) {
                            seqHeader.addAsyncTimeToTotalTime(maxEndtime);
                        }
                        SequenceHeaderQueue.add(seqHeader);
                        completed++;
                    }
                }

                JavaAgent.logger.debug("Async Sequence eviction process completed. Processed:{} Finished:{} Awaiting:{}", waitingSeqHeaders.size(), completed, waiting);
                waitingSeqHeaders.clear();
                waitingSeqHeaders = null;
            } catch (Throwable th) {
                JavaAgent.logger.warn("Error in processing async sequences. Exception: " + th.getMessage(), th);
            }
        }
    }

    /**
     * Returns false when the queue is full or the offer fails.
     */
    public boolean addToQueue(SequenceHeader seqHeader) {
        try {
            if (queue.offer(seqHeader)) {
                return true;
            } else {
            	logQueueFull(seqHeader.getRootTracker().getSequenceNameSpace(), queue.size(), "(new txn)");
                // Returning false indicates the transaction wasn't added
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Error occurred while adding txn to Async Queue. Exception: " + th.getMessage(), th);
        }
        return false;
    }

    public void stop() {
        isRunning = false;
        JavaAgent.logger.info("Async Sequence Processor stopped");
    }
}

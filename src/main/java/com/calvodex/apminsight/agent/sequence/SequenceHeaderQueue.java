package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded handoff of finished sequences to the SequenceProcessor. The size is the tracker store
 * size, read when the queue is first used.
 */
public class SequenceHeaderQueue {

    private static volatile ArrayBlockingQueue<SequenceHeader> queue;

    private static ArrayBlockingQueue<SequenceHeader> getQueue() {
        if (queue == null) {
            synchronized (SequenceHeaderQueue.class) {
                if (queue == null) {
                    queue = new ArrayBlockingQueue<SequenceHeader>(JavaAgent.getInstance().agentConfig.getTrackerStoreSize());
                }
            }
        }
        return queue;
    }

    /**
     * Never blocks: a full queue drops the header and returns false.
     */
    public static boolean add(SequenceHeader seqHeader) {
        boolean added = getQueue().offer(seqHeader);
        if (!added) {
            JavaAgent.logger.debug("SequenceHeaderQueue is full, dropping txn: " + seqHeader);
        }
        return added;
    }

    /**
     * Waits until a header is available.
     */
    public static SequenceHeader take() throws InterruptedException {
        return getQueue().take();
    }

    public static void clean() {
        if (queue != null) {
            queue.clear();
        }
    }
}

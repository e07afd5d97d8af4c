/*
 * Bounded hand-off buffer between the producers of raw transactions and the processor loop: push
 * never blocks and drops the item when full, while pop blocks until data is available. Capacity is
 * the tracker store size read from the agent config on the first getInstance.
 */
package com.calvodex.apminsight.agent.art.processor;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.RawTransactionData;

import java.util.concurrent.ArrayBlockingQueue;

public class ARTQueue {

    private ArrayBlockingQueue<RawTransactionData> q;
    private static ARTQueue artQueue;

    private ARTQueue(){
        int size = JavaAgent.getInstance().agentConfig.getTrackerStoreSize();
        q = new ArrayBlockingQueue<>(size);
    }

    public static ARTQueue getInstance(){
        if(artQueue == null){
            artQueue = new ARTQueue();
        }
        return artQueue;
    }

    /**
     * add throws when the queue is at capacity; that is caught and reported as false, and the
     * caller's transaction is lost.
     */
    public boolean push(RawTransactionData data){
        try{
            return q.add(data);
        } catch(Throwable th){
            JavaAgent.logger.warn("ARTQueue is full, dropping txn. Current queue size: "+q.size());
            return false;
        }
    }

    /**
     * Blocks the caller, normally the processor loop, until an item exists.
     */
    public RawTransactionData pop() throws InterruptedException{
        return q.take();
    }

    public void shutdown(){
        q.clear();
        JavaAgent.logger.info("ARTQueue elements cleared & shutdown");
    }
}

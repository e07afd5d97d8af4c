package com.calvodex.apminsight.agent.trackers.async;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.util.concurrent.CompletableFuture;

/**
 * Leaf tracker for calls that return a CompletableFuture; it has no target object or arguments, so
 * both are passed as null.
 */
public class CompletableFutureTracker extends CallerAsyncRootTracker {

    public CompletableFutureTracker(PointcutProperties pointcutProperties){
        super(pointcutProperties,null,null);
        isLeafTracker = true;
    }

    @Override
    public void quit(int opcode, Object returnVal){
        super.quit(opcode, returnVal);
        if(returnVal instanceof CompletableFuture && returnVal != getCallbackObj()){
            // Only a CompletableFuture result becomes the callback object; any other return value,
            // including null, leaves it unset. A future already registered when the task was built
            // is not registered again, as it may have been completed and evicted meanwhile.
            this.setCallbackObj(returnVal);
        }
    }

    public Tracker getAsyncRunTracker(PointcutProperties pointcut){
        CalleeAsyncRootTracker tracker = new CalleeAsyncRootTracker(pointcut,this){
            public void quit(int opcode, Object returnVal){
                // A failed child marks the async run as failed with the child's cause, even when
                // the run itself returned normally.
                if(this.child!=null && this.child.isErroneous()){
                    this.quit(this.child.getErrorCause());
                }
                else {
                    super.quit(opcode, returnVal);
                }
            }
        };
        return tracker;
    }
}

package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A call whose work finishes on another thread. It registers itself in AsyncTracerService under
 * the hashCode of its callback object; the completing thread marks it completed, failed or
 * cancelled, or roots a CalleeAsyncRootTracker on it. The sequence that holds it waits in the
 * AsyncSequenceProcessor until isTxnCompleted(), then the finished callee trees are linked below it.
 * Its duration runs to the latest of its own exit, its completion and its callees' end.
 */
public class CallerAsyncRootTracker extends BackgroundSeqRootTracker {

    private static final String TRACKER_SIGNATURE_PREFIX = "[Async] ";

    /**
     * Trace id of the transaction this tracker joined as a child; null when it roots its own.
     */
    private final String parentTraceId;

    private Object callbackObj;
    private final List<Integer> registeredKeys = new ArrayList<Integer>();
    private final List<CalleeAsyncRootTracker> callees = new CopyOnWriteArrayList<CalleeAsyncRootTracker>();
    private final Set<CalleeAsyncRootTracker> linkedCallees = Collections.newSetFromMap(new IdentityHashMap<CalleeAsyncRootTracker, Boolean>());

    private volatile boolean isQuit = false;
    private volatile boolean isMarked = false;
    private volatile long completionTime = -1;

    public CallerAsyncRootTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        parentTraceId = seqSpace.isActiveTransaction() ? seqSpace.getRootTracker().getTraceID() : null;
    }

    /**
     * Keeps the callback object and registers this tracker under its hashCode. May be called more
     * than once; each key stays registered until it is evicted.
     */
    public void setCallbackObj(Object callbackObj) {
        this.callbackObj = callbackObj;
        if (callbackObj != null) {
            int key = callbackObj.hashCode();
            synchronized (registeredKeys) {
                AsyncTracerService.getInstance().addTracker(key, this);
                registeredKeys.add(key);
            }
        }
    }

    public Object getCallbackObj() {
        return callbackObj;
    }

    public void markCompleted(Object result) {
        markDone();
    }

    public void markFailed(Throwable th) {
        if (th != null) {
            error = th;
        } else {
            markAsErrorTxn();
        }
        markDone();
    }

    public void markCancelled() {
        markDone();
    }

    /**
     * The operation ended and no callback was ever registered, so nothing will complete it.
     */
    public void markRogue() {
        markDone();
    }

    private void markDone() {
        completionTime = System.currentTimeMillis();
        isMarked = true;
        if (isQuit) {
            extendDuration(completionTime);
        }
    }

    @Override
    protected void quit() {
        super.quit();
        if (completionTime > 0) {
            extendDuration(completionTime);
        }
        isQuit = true;
    }

    /**
     * Naming a tracker that joined another transaction must not make it owe a response-time
     * sample: only the root of a sequence records one.
     */
    @Override
    public String getSequenceName() {
        boolean metricOwed = hasMetric;
        String name = super.getSequenceName();
        if (parentTraceId != null) {
            hasMetric = metricOwed;
        }
        return name;
    }

    @Override
    public String getTraceID() {
        return parentTraceId != null ? parentTraceId : super.getTraceID();
    }

    /**
     * True once the call has exited and was marked, or holds no live registration, and every
     * callee has finished.
     */
    public boolean isTxnCompleted() {
        if (!isQuit || (!isMarked && hasLiveRegistration())) {
            return false;
        }
        for (CalleeAsyncRootTracker callee : callees) {
            if (!callee.isFinished()) {
                return false;
            }
        }
        return true;
    }

    private boolean hasLiveRegistration() {
        synchronized (registeredKeys) {
            Iterator<Integer> iterator = registeredKeys.iterator();
            while (iterator.hasNext()) {
                if (AsyncTracerService.getInstance().isRegistered(iterator.next(), this)) {
                    return true;
                }
                iterator.remove();
            }
        }
        return false;
    }

    /**
     * Appends each finished callee that rooted its own sequence to the end of this tracker's
     * children, once, and extends the duration to the callee's end. Safe to call on every pass.
     */
    public synchronized void linkCalleeTracker() {
        for (CalleeAsyncRootTracker callee : callees) {
            if (!callee.isFinished() || !callee.isSequenceRoot() || linkedCallees.contains(callee)) {
                continue;
            }
            linkedCallees.add(callee);
            if (child == null) {
                child = callee;
            } else {
                AbstractTracker last = child;
                while (last.sibling != null) {
                    last = last.sibling;
                }
                last.sibling = callee;
            }
            extendDuration(callee.getStartTime() + callee.getDuration());
        }
    }

    private void extendDuration(long endTimeMillis) {
        if (endTimeMillis - startTime > duration) {
            duration = (int) (endTimeMillis - startTime);
        }
    }

    protected String getTrackerSignaturePrefix() {
        return TRACKER_SIGNATURE_PREFIX;
    }

    void addCallee(CalleeAsyncRootTracker callee) {
        callees.add(callee);
    }
}

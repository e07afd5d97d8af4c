package com.calvodex.apminsight.agent.util;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.IteratorTracker;
import com.calvodex.apminsight.agent.trackers.LoopTracker;
import com.calvodex.apminsight.agent.trackers.db.DatabaseTracker;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The merged tree of the calls made inside a loop. Each call opens on the iterator node of its
 * pointcut below the node of the innermost open call (the loop at the top), creating the node on
 * the first iteration; closing the call adds its duration to the node.
 */
public class TraceTree {

    private final LoopTracker loop;
    private final Map<AbstractTracker, IteratorTracker> openCalls = new IdentityHashMap<AbstractTracker, IteratorTracker>();
    private final List<IteratorTracker> openNodes = new ArrayList<IteratorTracker>();

    public TraceTree(LoopTracker loop) {
        this.loop = loop;
    }

    public IteratorTracker openTracker(AbstractTracker tracker) {
        AbstractTracker parent = openNodes.isEmpty() ? loop : openNodes.get(openNodes.size() - 1);
        IteratorTracker node = null;
        AbstractTracker last = null;
        for (AbstractTracker t = parent.child; t != null; t = t.sibling) {
            if (isSamePointcut(t.getPointcutProperties(), tracker.getPointcutProperties())) {
                node = (IteratorTracker) t;
                break;
            }
            last = t;
        }
        if (node == null) {
            node = new IteratorTracker(tracker, parent);
            if (last == null) {
                parent.child = node;
            } else {
                last.sibling = node;
            }
            int index = tracker instanceof DatabaseTracker ? 2 : tracker.isExternalTracker() ? 1 : 0;
            SequenceSpace.SEQUENCE_BOOK.get().incrementIteratorTrackerCount(index);
        }
        openCalls.put(tracker, node);
        openNodes.add(node);
        return node;
    }

    /**
     * Most definitions make new pointcut properties for each call, so those of one kind with the
     * same signature are the same pointcut.
     */
    private static boolean isSamePointcut(PointcutProperties a, PointcutProperties b) {
        return a != null && b != null && (a.equals(b) || a.getClass() == b.getClass() && a.getSignature() != null && a.getSignature().equals(b.getSignature()));
    }

    /**
     * Trackers that were not opened in this loop are ignored.
     */
    public void closeTracker(AbstractTracker tracker) {
        IteratorTracker node = openCalls.remove(tracker);
        if (node != null) {
            for (int i = openNodes.size() - 1; i >= 0; i--) {
                if (openNodes.get(i) == node) {
                    openNodes.remove(i);
                    break;
                }
            }
            node.addIteration(tracker);
        }
    }

    /**
     * Unlinks the node, with its children, from its parent's child chain, so the node that
     * followed it takes its place.
     */
    public void dropTrackerFinal(IteratorTracker tracker) {
        AbstractTracker parent = tracker.getParent();
        if (parent.child == tracker) {
            parent.child = tracker.sibling;
            return;
        }
        for (AbstractTracker t = parent.child; t != null; t = t.sibling) {
            if (t.sibling == tracker) {
                t.sibling = tracker.sibling;
                return;
            }
        }
    }
}

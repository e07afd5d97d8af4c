package com.calvodex.apminsight.agent.tracing;

import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinition;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.LoopTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

import java.lang.ref.WeakReference;

/**
 * Opens and closes the trackers of woven methods and of the public API in the calling thread's
 * sequence space. Entry and exit run on the same thread, exits in the reverse order of entries.
 */
public class TrackerService {

    /**
     * The throwable last recorded as an error on this thread, with the sequence space it was recorded
     * in. A throwable leaving several woven methods is closed with each of their trackers but
     * recorded once per sequence.
     */
    private static final ThreadLocal<WeakReference<?>[]> LAST_RECORDED_ERROR = new ThreadLocal<WeakReference<?>[]>();

    /**
     * Called at the entry of a woven method. The definition always gets the call, in or out of a
     * transaction, because many definitions do their work there and return null.
     *
     * @return the tracker attached to the sequence, to be closed at exit, or null when there is
     * nothing to close
     */
    public Tracker startTracker(String pointcutName, String className, String methodName, Object thisObj, Object[] args, String annotations) {
        InterceptorDefinition definition = InterceptorDefinitionFactory.getInstance().getInterceptorDefinition(pointcutName);
        if (definition == null) {
            return null;
        }
        Tracker tracker = definition.getTracker(className, methodName, thisObj, args, annotations);
        if (tracker == null) {
            return null;
        }
        // Read after getTracker, which may close the thread's space. While the sequence is
        // discarded (flag 1) nothing more is attached to it.
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace.listenBlockFlag == 1 && !(tracker instanceof VoidTracker)) {
            return null;
        }
        return seqSpace.transformTracker(tracker);
    }

    /**
     * Closes a tracker whose method returned normally. A failure is thrown to the caller, which
     * then drops the tracker with {@link #dropTracker(Tracker)}.
     */
    public void stopTracker(Tracker tracker, int opcode, Object returnValue) {
        tracker.quit(opcode, returnValue);
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // A tracker whose sequence was closed meanwhile (or that belongs to another thread) is
        // only quit: the thread's space holds no tree it belongs to.
        if (seqSpace.isActiveTransaction()) {
            seqSpace.cleanAndUpdate(tracker);
        }
    }

    /**
     * Closes a tracker whose method ended with a throwable, and records the throwable once as an
     * error of the running transaction.
     */
    public void stopTracker(Tracker tracker, Throwable throwable) {
        tracker.quit(throwable);
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace.isActiveTransaction()) {
            if (!isRecordedError(seqSpace, throwable)) {
                seqSpace.markSequenceAsErr(throwable);
            }
            seqSpace.cleanAndUpdate(tracker);
        }
    }

    /**
     * Tells whether the throwable is the one last recorded as an error of this sequence, and makes it
     * so. One thrown object is one error record of its transaction, whether a woven exit or a
     * definition (such as Spring's handler-exception steps) records it.
     */
    public static boolean isRecordedError(SequenceSpace seqSpace, Throwable throwable) {
        WeakReference<?>[] last = LAST_RECORDED_ERROR.get();
        if (last != null && last[0].get() == seqSpace && last[1].get() == throwable) {
            return true;
        }
        LAST_RECORDED_ERROR.set(new WeakReference<?>[]{new WeakReference<SequenceSpace>(seqSpace), new WeakReference<Throwable>(throwable)});
        return false;
    }

    /**
     * Takes out of the sequence a tracker that could not be closed.
     */
    public void dropTracker(Tracker tracker) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace.isActiveTransaction()) {
            seqSpace.cleanAndUpdateOnTrackerError(tracker);
        }
    }

    /**
     * Called where a loop of a woven method is entered. The loop is tracked below the method's own
     * tracker: attached to the sequence first (or merged into the loop around it), and only then
     * opened, so that the trackers started inside it are merged into its trace tree.
     *
     * @param methodTracker the open tracker of the method holding the loop
     * @param line          source line of the loop, or -1 when unknown
     * @return the loop tracker to close when the loop is left, or null when the loop is not tracked
     */
    public Tracker startLoop(Tracker methodTracker, String className, String methodName, int line) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // Only the outermost loop is tracked: the trackers of an inner loop are merged into its tree.
        if (methodTracker instanceof VoidTracker || !seqSpace.isActiveTransaction() || seqSpace.listenBlockFlag == 1 || !seqSpace.openLoopTracker.isEmpty()) {
            return null;
        }
        String loopName = methodName + "$loop" + (line > 0 ? ":" + line : ""); //No I18N
        LoopTracker loop = new LoopTracker(new BasicPointcutProperties(className, loopName), null, null);
        if (seqSpace.transformTracker(loop) != loop) {
            return null;
        }
        seqSpace.openLoopTracker.push(loop);
        return loop;
    }

    /**
     * Closes a loop when it is left. The loop pops itself off the open loops in
     * {@link LoopTracker#cleanAndUpdate}. A loop no longer open in this thread's space (its sequence
     * was closed meanwhile) is left alone.
     */
    public void stopLoop(Tracker loop) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        int index = indexOfOpenLoop(seqSpace, loop);
        if (index < 0) {
            return;
        }
        // The woven code closes the loops opened inside it first; any still open above it is
        // taken off, so that it is the one closed.
        seqSpace.openLoopTracker.setSize(index + 1);
        loop.quit(0, null);
        seqSpace.cleanAndUpdate(loop);
    }

    /**
     * Takes out a loop that could not be closed: off the open loops, and out of the sequence when it
     * was attached there rather than merged into an enclosing loop.
     */
    public void dropLoop(Tracker loop) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        int index = indexOfOpenLoop(seqSpace, loop);
        if (index >= 0) {
            seqSpace.openLoopTracker.setSize(index);
        }
        if (seqSpace.openLoopTracker.isEmpty()) {
            dropTracker(loop);
        }
    }

    private static int indexOfOpenLoop(SequenceSpace seqSpace, Tracker loop) {
        for (int i = seqSpace.openLoopTracker.size() - 1; i >= 0; i--) {
            if (seqSpace.openLoopTracker.get(i) == loop) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Reports on the objects held by an ObjectMonitor, and only while the one enable flag is set.
 * addUserAction handles IGNORE_LEAK by asking the monitor to drop the leak flag, and SUMMARY by
 * logging the object's description with a fresh count of its elements. printSummary, run after
 * each analysis, logs totals at info and one line per object at debug. Both paths build their
 * lines through describe, which reads the leak map while holding a lock on that map.
 */
package com.calvodex.apminsight.agent.memoryleaks.actions;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.memory.calc.CalculatorUtil;
import com.calvodex.apminsight.agent.memoryleaks.config.ActionHandler;
import com.calvodex.apminsight.agent.memoryleaks.config.MemoryLeaksEvents;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectDetails;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectMonitor;
import com.calvodex.apminsight.agent.memoryleaks.monitor.RegressionModel;

import java.util.List;

/**
 * Reports on the monitored objects: after each analysis, and for the objects the user asks
 * about. The user can also dismiss an object flagged as a leak.
 */
public class ObjectSummaryHandler implements ObjectActions {

    private final ObjectMonitor objectMonitor;

    /**
     * Starts false, so nothing is reported until enable is called; volatile so a change made on
     * one thread is seen by the threads calling addUserAction and printSummary.
     */
    private volatile boolean isEnabled = false;

    public ObjectSummaryHandler(ObjectMonitor objectMonitor) {
        this.objectMonitor = objectMonitor;
    }

    public void enable() {
        isEnabled = true;
    }

    public void disable() {
        isEnabled = false;
    }

    @Override
    public void addUserAction(List<ActionHandler> actions) {
        if (!isEnabled) {
            return;
        }
        for (ActionHandler action : actions) {
            long objectId = action.getObjectId();
            // Any other action ID, TRACE included, matches neither branch and is skipped here.
            if (action.getActionId() == ActionHandler.IGNORE_LEAK) {
                // The log line and event follow only when removeLeakObject returns true.
                if (objectMonitor.removeLeakObject(objectId)) {
                    JavaAgent.logger.info("[ObjectSummary] Object " + objectId + " is no longer treated as a leak");
                    MemoryLeaksEvents.getInstance().addUiEvent(objectId, "apminsight.memoryleaks.leak.ignored");
                }
            } else if (action.getActionId() == ActionHandler.SUMMARY) {
                ObjectDetails details = objectMonitor.getObjectDetailsForId(objectId);
                Object obj = details != null ? details.getObject() : null;
                // An unknown ID and an object already collected both end here as null and get the
                // same log line.
                if (obj == null) {
                    JavaAgent.logger.info("[ObjectSummary] Object " + objectId + " is not monitored");
                    continue;
                }
                // The histogram exists only for a collection or map; update counts its elements at
                // this moment, so the line may end with {java.lang.String=3}.
                JavaAgent.logger.info("[ObjectSummary] " + describe(objectId, details)
                        + (details.getHistogram() != null ? " holds " + details.getHistogram().update(obj) : ""));
                MemoryLeaksEvents.getInstance().addUiEvent(objectId, "apminsight.memoryleaks.summary");
            }
        }
    }

    /**
     * Logs the state of every monitored object. Called after each analysis.
     */
    public void printSummary() {
        if (!isEnabled) {
            return;
        }
        int leakCount;
        // Locked on the leak map itself, the same lock describe takes.
        synchronized (objectMonitor.getLeakObject()) {
            leakCount = objectMonitor.getLeakObject().size();
        }
        JavaAgent.logger.info("[ObjectSummary] Objects monitored: " + objectMonitor.getTrackedIdToObjectType().size() + ", possible leaks: " + leakCount);
        for (ObjectDetails details : objectMonitor.getTrackedIdToObjectType().values()) {
            JavaAgent.logger.debug("[ObjectSummary] " + describe(details.getObjectUUID(), details));
        }
    }

    private String describe(long objectId, ObjectDetails details) {
        // A missing model shows growth 0; the slope is rounded, so 1234.6 bytes/min shows as 1235.
        RegressionModel model = objectMonitor.getRegressionModelForId(objectId);
        boolean isLeak;
        synchronized (objectMonitor.getLeakObject()) {
            isLeak = objectMonitor.getLeakObject().containsKey(objectId);
        }
        return objectId + " " + details.getName() + ": " + CalculatorUtil.formatInput(details.getSize()) + " bytes, growth "
                + (model != null ? Math.round(model.getSlope()) : 0) + " bytes/min" + (isLeak ? ", possible leak" : "");
    }
}

/*
 * Each run takes one timestamp and walks the monitor's tracked objects, sizing each live one with
 * the monitor's calculator and adding the size to its regression model. A growing object is logged
 * and announced only when monitorLeakObject returns true. Objects found collected are removed from
 * tracking after the walk, and then the summary handler, if any, logs the run's state. Any
 * throwable ends the run with a warning instead of leaving run.
 */
package com.calvodex.apminsight.agent.memoryleaks.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.memory.calc.CalculatorUtil;
import com.calvodex.apminsight.agent.memory.calc.MemoryCalculator;
import com.calvodex.apminsight.agent.memoryleaks.actions.ObjectSummaryHandler;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectDetails;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectMonitor;
import com.calvodex.apminsight.agent.memoryleaks.monitor.RegressionModel;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.ArrayList;
import java.util.Map;

/**
 * The periodic leak analysis. Each run sizes every monitored object, adds the size to the object's
 * regression model and flags the object as a possible leak once the model shows steady growth.
 * Objects that have been collected are dropped from monitoring.
 */
public class MemoryAnalyzer implements Runnable {

    private final ObjectMonitor objectMonitor;

    private final ObjectSummaryHandler summaryHandler;

    public MemoryAnalyzer(ObjectMonitor objectMonitor, ObjectSummaryHandler summaryHandler) {
        this.objectMonitor = objectMonitor;
        this.summaryHandler = summaryHandler;
    }

    @Override
    public void run() {
        if (!objectMonitor.isEnabled()) {
            return;
        }
        try {
            // One time for all objects, so the samples of a run share a timestamp.
            long now = System.currentTimeMillis();
            MemoryCalculator calculator = objectMonitor.getMemoryCalculator();
            // Removal waits until the walk over the tracked map is over.
            ArrayList<Long> collectedIds = new ArrayList<Long>();
            for (Map.Entry<Long, ObjectDetails> entry : objectMonitor.getTrackedIdToObjectType().entrySet()) {
                long objectId = entry.getKey();
                ObjectDetails details = entry.getValue();
                Object obj = details.getObject();
                // The weak reference is cleared once the object has been collected.
                if (obj == null) {
                    collectedIds.add(objectId);
                    continue;
                }
                long size = calculator.getSize(obj);
                RegressionModel model = objectMonitor.getRegressionModelForId(objectId);
                // getSize gives -1 when the element count cannot be read; the stored size then
                // keeps its previous value and no sample is added.
                if (size < 0 || model == null) {
                    continue;
                }
                details.setSize(size);
                model.addData(now, size);
                // isGrowing needs at least five samples, a positive slope and a correlation of 0.9
                // or more.
                if (model.isGrowing() && objectMonitor.monitorLeakObject(objectId)) {
                    JavaAgent.logger.info("[MemoryAnalyzer] Possible memory leak: " + details.getName() + " holds " + CalculatorUtil.formatInput(size)
                            + " bytes and grows by " + Math.round(model.getSlope()) + " bytes/min. Object ID: " + objectId);
                    MemoryLeaksEvents.getInstance().addUiEvent(objectId, "apminsight.memoryleaks.leak.detected");
                }
            }
            if (!collectedIds.isEmpty()) {
                objectMonitor.removeObjectUUIDFromTrackedIds(collectedIds);
            }
            if (summaryHandler != null) {
                // Runs after the sizes are updated, so the summary shows this run's sizes.
                summaryHandler.printSummary();
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[MemoryAnalyzer] Error during memory analysis", th);
        }
    }
}

/*
 * Singleton that turns automatic memory-leak detection on and off. activate holds a lock on the
 * class while it clears leftover state, builds the object monitor, event sender, summary and trace
 * handlers and the analyzer, enables them and schedules the analyzer on the global scheduler.
 * deActivate clears the same state. The static isActive flag gates the getters and addToTracer,
 * which return null or do nothing while detection is off. The nested OnDemandCollectionRecorder
 * runs at most one LeakObservation at a time and is stopped whenever detection is cleared.
 */
package com.calvodex.apminsight.agent.memoryleaks.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.memoryleaks.actions.ObjectActions;
import com.calvodex.apminsight.agent.memoryleaks.actions.ObjectSummaryHandler;
import com.calvodex.apminsight.agent.memoryleaks.actions.ObjectTraceHandler;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectMonitor;
import com.calvodex.apminsight.agent.memoryleaks.monitor.collections.LeakObservation;
import com.calvodex.apminsight.agent.memoryleaks.monitor.collections.SchedulerManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AutomaticLeakDetection {

    /**
     * Volatile so that the getters and addToTracer, which run outside the class lock, see the
     * latest value written by activate or deActivate.
     */
    private static volatile Boolean isActive = false;
    private static AutomaticLeakDetection instance;


    private ObjectMonitor objectMonitor = null;
    private ObjectSummaryHandler objectSummary = null;
    private ObjectTraceHandler traceHandler = null;
    private MemoryAnalyzer memoryAnalyzer = null;
    private MemoryLeaksEvents eventSender = null;
    private ScheduledFuture<?> memoryScheduler;

    private AutomaticLeakDetection()
    {
    }


    private void initialize()
    {
        objectMonitor = ObjectMonitor.getInstance();

        eventSender = MemoryLeaksEvents.getInstance();
        eventSender.initialize();

        objectSummary = new ObjectSummaryHandler(objectMonitor);
        traceHandler = new ObjectTraceHandler();
        memoryAnalyzer = new MemoryAnalyzer(objectMonitor, objectSummary);
        scheduleMemoryAnalyzer();
    }

    private void scheduleMemoryAnalyzer()
    {
        if(memoryScheduler != null)
        {
            memoryScheduler.cancel(false);
        }
        // The first run comes after 60 seconds, then one every 90 seconds. The cancel(false) above
        // lets a run already in progress finish rather than interrupting it.
        memoryScheduler = SchedulerManager.getGlobalScheduler().scheduleAtFixedRate(memoryAnalyzer, 60, 90, TimeUnit.SECONDS);
    }

    public static AutomaticLeakDetection getInstance() {
        if (instance == null)
            instance = new AutomaticLeakDetection();

        return instance;
    }

    public MemoryAnalyzer getMemoryAnalyzer() {
        if (!isActive) {
            return null;
        }
        return memoryAnalyzer;
    }

    public void activate() {
        synchronized (AutomaticLeakDetection.class) {
            if (isActive) {
                JavaAgent.logger.warn("---Automatic Leak Detection is already running---");
                eventSender.addUiEvent(0L, "apminsight.memoryleaks.running");
                return;
            }
            // Order matters here: clear stops any old recorder and scheduler before initialize
            // builds new parts, and isActive is set only after everything is enabled.
            clear();
            initialize();

            objectMonitor.enableObjectMonitor();
            objectSummary.enable();
            // initialize already scheduled the analyzer, so this call cancels that future and
            // schedules it again, leaving one periodic task.
            scheduleMemoryAnalyzer();

            isActive = true;
        }
        JavaAgent.logger.info("---Automatic Leak Detection is Activated now---");
        eventSender.addUiEvent(0L, "apminsight.memoryleaks.analysis.start");
    }

    public void deActivate() {
        synchronized (AutomaticLeakDetection.class) {
            clear();
            isActive = false;
        }
        JavaAgent.logger.info("---Automatic Leak Detection is DeActivated now---");
        // eventSender is null only if activate was never called, since clear keeps it once it has
        // been created.
        if (eventSender != null) {
            eventSender.addUiEvent(0L, "apminsight.memoryleaks.analysis.stop");
        }
    }

    private void clear()
    {
        // Ends any running on-demand observation first, even when detection was never active.
        OnDemandCollectionRecorder.getInstance().deActivate();

        if(objectMonitor != null) {
            objectMonitor.clearObjectMonitorData();
        }
        if(objectSummary != null)
        {
            objectSummary.disable();
        }

        if(traceHandler != null)
        {
            traceHandler.disableTraceObjectData();
        }
        // The summary and trace handlers are dropped and rebuilt on the next activate, while
        // objectMonitor, memoryAnalyzer and eventSender stay referenced. cancel(true) interrupts
        // an analyzer run in progress.
        traceHandler = null;
        objectSummary = null;

        if(memoryScheduler != null)
        {
            memoryScheduler.cancel(true);
            memoryScheduler = null;
        }
        if(eventSender != null)
        {
            eventSender.clear();
        }
    }

    public static boolean isActive() {
        return isActive;
    }

    public ObjectSummaryHandler getObjectSummary() {
        if (!isActive) {
            return null;
        }
        return objectSummary;
    }

    public ObjectTraceHandler getObjectTraceHandler() {

        if (!isActive) {
            return null;
        }
        return traceHandler;
    }

    public void delegateAction(Map<Integer, List<ActionHandler>> actionMap)
    {
        if(actionMap == null || actionMap.isEmpty())
        {
            return;
        }

        // Only ids in ActionHandler.USER_ACTION_ARR are looked up, in that array's order; any
        // other key in the map is ignored.
        for(int actionId : ActionHandler.USER_ACTION_ARR)
        {
            List<ActionHandler> handlerList = null;

            if((handlerList = actionMap.get(actionId)) != null)
            {
                ObjectActions objectAction = getObjectAction(actionId);

                // This is null when the id has no handler or when the handler was cleared by
                // deActivate.
                if(objectAction != null) {
                    objectAction.addUserAction(handlerList);
                }
            }
        }
    }

    private ObjectActions getObjectAction(int actionId)
    {
        // Ids 1 and 2 go to the summary handler and id 3 to the trace handler; any other id gets
        // null.
        switch (actionId)
        {
            case 1:
            case 2:
                return objectSummary;
            case 3:
                return traceHandler;
        }
        return null;
    }

    /*
    * Passed to the tracer only when any trace object record is running.
    */
    public void addToTracer(Object obj)
    {
        // Objects reach the trace handler only while detection is on and the shared running trace
        // counter shows at least one trace record running.
        if(!isActive || ObjectTraceHandler.runningTraceCount.get() < 1)
        {
            return;
        }

        traceHandler.addToTracer(obj);
    }

    public static class OnDemandCollectionRecorder {
        private volatile LeakObservation leakObservation = null;
        /**
         * Set by startOnDemandCollectionRecorder and read back through the getters. They are
         * volatile so that reads made outside the synchronized start see the stored values.
         */
        private volatile int captureTimeInMins, objectDurationInMins;
        private static OnDemandCollectionRecorder onDemandCollectionRecorderInstance;

        private OnDemandCollectionRecorder() {
            LeakDetectionConfig.setMemoryCalculator(JavaAgent.getInstance().getInstrumentation());
        }

        public static OnDemandCollectionRecorder getInstance() {
            if (onDemandCollectionRecorderInstance == null) {
                onDemandCollectionRecorderInstance = new OnDemandCollectionRecorder();
            }
            return onDemandCollectionRecorderInstance;
        }

        /**
         * Unlike clear, this finishes the observation before dropping it.
         */
        public void deActivate() {
            JavaAgent.logger.info("Deactivated the Collection recorder (ActivateCollectionRecorder class) obj : " + leakObservation);
            if (leakObservation != null) {
                leakObservation.finishObservation();
                leakObservation = null;
            }
        }

        public void clear()
        {
            leakObservation = null;
        }


        public void addToRouter(Object collectionObj)
        {
            if(leakObservation != null) {
                leakObservation.addToRouter(collectionObj);
            }
        }

        public synchronized void startOnDemandCollectionRecorder(int captureTimeInMins, int objectDurationInMins) {
            // Only one observation may run, and only while detection is active. A second start is
            // logged and ignored until deActivate or clear drops the current one.
            if (!AutomaticLeakDetection.getInstance().isActive || leakObservation != null) {
                JavaAgent.logger.info("On Demand Collection Recorder is currently active. Please try after some time, AutomaticLeak detection is " + AutomaticLeakDetection.isActive);
                return;
            }
            // Both values are stored before the LeakObservation is built from this recorder, so
            // anything it reads through the getters during construction or init sees them.
            this.captureTimeInMins = captureTimeInMins;
            this.objectDurationInMins = objectDurationInMins;
            leakObservation = new LeakObservation(this);
            leakObservation.init();

        }

        public int getCaptureTimeInMins() {
            return captureTimeInMins;
        }


        public int getObjectDurationInMins() {
            return objectDurationInMins;
        }

    }
}

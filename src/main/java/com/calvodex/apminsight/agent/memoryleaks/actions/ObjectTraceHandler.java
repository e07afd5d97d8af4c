/*
 * Traces are kept per class: addUserAction starts one for the runtime class of each requested
 * object, and addToTracer counts each new object's creating frame in its class's trace. At
 * TRACE_SAMPLES objects a trace is removed, logged with its count per site, and announced as a UI
 * event. The static runningTraceCount rises with each start, falls with each completion, and is
 * reset to zero along with the map by disableTraceObjectData.
 */
package com.calvodex.apminsight.agent.memoryleaks.actions;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.memoryleaks.config.ActionHandler;
import com.calvodex.apminsight.agent.memoryleaks.config.MemoryLeaksEvents;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectDetails;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectMonitor;
import com.calvodex.apminsight.agent.memoryleaks.monitor.collections.LeakObservation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Traces where new objects of a monitored object's class are created. A trace runs until it has
 * seen {@link #TRACE_SAMPLES} new objects, then reports the creating code with its counts.
 */
public class ObjectTraceHandler implements ObjectActions {

    private static final int TRACE_SAMPLES = 100;

    /**
     * Number of traces running; new objects are passed here only while it is above zero.
     */
    public static AtomicInteger runningTraceCount = new AtomicInteger();

    /**
     * Concurrent because addToTracer runs on the threads that create objects while user actions
     * change the map.
     */
    private final Map<Class<?>, ObjectTrace> traces = new ConcurrentHashMap<Class<?>, ObjectTrace>();

    @Override
    public void addUserAction(List<ActionHandler> actions) {
        for (ActionHandler action : actions) {
            // Every action in the list is taken as a trace request; its action ID is not read.
            long objectId = action.getObjectId();
            ObjectDetails details = ObjectMonitor.getInstance().getObjectDetailsForId(objectId);
            Object obj = details != null ? details.getObject() : null;
            if (obj == null) {
                JavaAgent.logger.info("[ObjectTrace] Object " + objectId + " is not monitored, no trace started");
                continue;
            }
            // Only the first request for a class starts a trace and raises the count; a later
            // object of that class keeps the first trace and its object ID.
            if (traces.putIfAbsent(obj.getClass(), new ObjectTrace(objectId, details.getName())) == null) {
                runningTraceCount.incrementAndGet();
                JavaAgent.logger.info("[ObjectTrace] Tracing creation of " + obj.getClass().getName() + " for object " + objectId);
                MemoryLeaksEvents.getInstance().addUiEvent(objectId, "apminsight.memoryleaks.trace.start");
            }
        }
    }

    public void addToTracer(Object obj) {
        if (obj == null) {
            return;
        }
        // An object of a subclass has another Class key and is not counted.
        ObjectTrace trace = traces.get(obj.getClass());
        if (trace == null) {
            return;
        }
        StackTraceElement creator = LeakObservation.findCreator(new Throwable().getStackTrace());
        // Racing threads may both pass the limit, say with totals 100 and 101, but remove with the
        // trace as expected value succeeds for one only, so the count falls and the report is
        // logged once.
        if (trace.record(creator != null ? creator.toString() : "JDK") >= TRACE_SAMPLES && traces.remove(obj.getClass(), trace)) { //No I18N
            runningTraceCount.decrementAndGet();
            JavaAgent.logger.info("[ObjectTrace] Creation of " + obj.getClass().getName() + " for object " + trace.objectId + " (" + trace.name + "): " + trace.sites);
            MemoryLeaksEvents.getInstance().addUiEvent(trace.objectId, "apminsight.memoryleaks.trace.completed");
        }
    }

    public void disableTraceObjectData() {
        traces.clear();
        runningTraceCount.set(0);
    }

    private static class ObjectTrace {

        private final long objectId;
        private final String name;
        private final Map<String, AtomicInteger> sites = new ConcurrentHashMap<String, AtomicInteger>();
        private final AtomicInteger total = new AtomicInteger();

        ObjectTrace(long objectId, String name) {
            this.objectId = objectId;
            this.name = name;
        }

        /**
         * @return the number of objects recorded so far
         */
        int record(String site) {
            // get then putIfAbsent: two threads meeting a new site both use the counter that won,
            // so no count is lost.
            AtomicInteger count = sites.get(site);
            if (count == null) {
                AtomicInteger fresh = new AtomicInteger();
                count = sites.putIfAbsent(site, fresh);
                if (count == null) {
                    count = fresh;
                }
            }
            count.incrementAndGet();
            // The total spans all sites and is read after the increment, so the first call returns
            // 1.
            return total.incrementAndGet();
        }
    }
}

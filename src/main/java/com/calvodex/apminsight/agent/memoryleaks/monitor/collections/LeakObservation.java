package com.calvodex.apminsight.agent.memoryleaks.monitor.collections;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.ClassRetransformationEngine;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.memory.calc.MemoryCalculator;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.memoryleaks.config.LeakDetectionConfig;
import com.calvodex.apminsight.agent.memoryleaks.config.MemoryLeaksEvents;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectDetails;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectMonitor;
import com.calvodex.apminsight.agent.memoryleaks.monitor.RegressionModel;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * One on-demand recording of collections. For the recorder's capture time the collection and map
 * hook is woven in, and the collections and maps that application code creates are taken into the
 * object monitor, as far as it has room. Every object duration (the sampling interval) the objects
 * whose size has been judged and found not to grow are released, so that newer ones can be
 * observed. Objects still monitored when the recording ends stay under analysis.
 */
public class LeakObservation {

    private static final long FULL_MONITOR_RETRY_MS = 1000;

    private final AutomaticLeakDetection.OnDemandCollectionRecorder recorder;

    private volatile boolean isObserving = false;

    /**
     * While the monitor is full, objects are not examined before this time.
     */
    private volatile long nextAdmissionTime = 0;

    private final Set<Long> admittedIds = ConcurrentHashMap.newKeySet();

    private ScheduledFuture<?> finishTask;

    private ScheduledFuture<?> releaseTask;

    public LeakObservation(AutomaticLeakDetection.OnDemandCollectionRecorder recorder) {
        this.recorder = recorder;
    }

    public void init() {
        isObserving = true;
        finishTask = SchedulerManager.getGlobalScheduler().schedule(new Runnable() {
            @Override
            public void run() {
                recorder.deActivate();
            }
        }, recorder.getCaptureTimeInMins(), TimeUnit.MINUTES);
        int objectDuration = recorder.getObjectDurationInMins();
        if (objectDuration > 0) {
            releaseTask = SchedulerManager.getGlobalScheduler().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    releaseSettledObjects();
                }
            }, objectDuration, objectDuration, TimeUnit.MINUTES);
        }
        setCollectionHook(true);
        JavaAgent.logger.info("[LeakObservation] Collection recording started for " + recorder.getCaptureTimeInMins() + " minute(s), sampling interval " + objectDuration + " minute(s)");
        MemoryLeaksEvents.getInstance().addUiEvent(0L, "apminsight.memoryleaks.recording.start");
    }

    public void finishObservation() {
        if (!isObserving) {
            return;
        }
        isObserving = false;
        if (finishTask != null) {
            finishTask.cancel(false);
        }
        if (releaseTask != null) {
            releaseTask.cancel(false);
        }
        setCollectionHook(false);
        JavaAgent.logger.info("[LeakObservation] Collection recording finished. Objects taken into monitoring: " + admittedIds.size());
        MemoryLeaksEvents.getInstance().addUiEvent(0L, "apminsight.memoryleaks.recording.stop");
    }

    /**
     * Takes a new collection or map into the object monitor when application code created it and
     * the monitor has room.
     */
    public void addToRouter(Object obj) {
        if (!isObserving || !(obj instanceof Collection || obj instanceof Map)) {
            return;
        }
        try {
            if (System.currentTimeMillis() < nextAdmissionTime) {
                return;
            }
            ObjectMonitor monitor = ObjectMonitor.getInstance();
            if (!monitor.isEnabled()) {
                return;
            }
            if (monitor.isObjectLimitExceeded()) {
                nextAdmissionTime = System.currentTimeMillis() + FULL_MONITOR_RETRY_MS;
                return;
            }
            StackTraceElement creator = findCreator(new Throwable().getStackTrace());
            MemoryCalculator calculator = LeakDetectionConfig.getMemoryCalculator();
            if (creator == null || !calculator.isApplicationClass(creator.getClassName())) {
                return;
            }
            ObjectDetails details = new ObjectDetails(obj, obj.getClass().getName() + " created at " + creator, calculator.getSize(obj));
            if (monitor.monitorObjectSize(details)) {
                admittedIds.add(details.getObjectUUID());
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.DEBUG, "[LeakObservation] Unable to record object", th);
        }
    }

    /**
     * Releases the recorded objects that have enough samples and do not grow, and forgets the ones
     * already collected.
     */
    private void releaseSettledObjects() {
        ObjectMonitor monitor = ObjectMonitor.getInstance();
        ArrayList<Long> released = new ArrayList<Long>();
        for (Long id : admittedIds) {
            ObjectDetails details = monitor.getObjectDetailsForId(id);
            Object obj = details != null ? details.getObject() : null;
            if (obj == null) {
                admittedIds.remove(id);
                continue;
            }
            synchronized (monitor.getLeakObject()) {
                if (monitor.getLeakObject().containsKey(id)) {
                    continue;
                }
            }
            RegressionModel model = monitor.getRegressionModelForId(id);
            if (model != null && model.hasEnoughSamples() && !model.isGrowing()) {
                synchronized (monitor.getobjectDetailsToSize()) {
                    monitor.getobjectDetailsToSize().remove(obj);
                }
                monitor.getRegressionMap().remove(id);
                released.add(id);
                admittedIds.remove(id);
            }
        }
        if (!released.isEmpty()) {
            monitor.removeObjectUUIDFromTrackedIds(released);
            JavaAgent.logger.debug("[LeakObservation] Released " + released.size() + " object(s) that do not grow");
        }
    }

    /**
     * The first frame outside the JDK and the agent: the code that created the object. Null when
     * the JDK created it on its own.
     */
    public static StackTraceElement findCreator(StackTraceElement[] stackTrace) {
        for (StackTraceElement element : stackTrace) {
            String className = element.getClassName();
            if (!(className.startsWith("java.") || className.startsWith("javax.") || className.startsWith("jdk.") //No I18N
                    || className.startsWith("sun.") || className.startsWith("com.calvodex."))) { //No I18N
                return element;
            }
        }
        return null;
    }

    /**
     * Weaves the collection and map hook in or out: the loaded collection and map classes are
     * retransformed after the hook's definition is added or removed. Classes loaded later are
     * woven as they load.
     */
    private void setCollectionHook(boolean enable) {
        try {
            StringBuilder hookedClasses = new StringBuilder();
            for (Class<?> clz : JavaAgent.getInstance().getInstrumentation().getAllLoadedClasses()) {
                if (!clz.isInterface() && (Collection.class.isAssignableFrom(clz) || Map.class.isAssignableFrom(clz))) {
                    hookedClasses.append(hookedClasses.length() > 0 ? "|" : "").append(Pattern.quote(clz.getName().replace('.', '/')));
                }
            }
            if (enable) {
                InterceptorDefinitionFactory.getInstance().addClassesToInterceptorDefMap();
            } else {
                InterceptorDefinitionFactory.getInstance().removeClassesFromInterceptorDefMap();
            }
            ClassRetransformationEngine engine = JavaAgent.getInstance().getClassRetransformEngine();
            if (hookedClasses.length() > 0) {
                engine.retransformIfEscapedFromInstrumentation(hookedClasses.toString());
            }
            engine.retransformEscaped();
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[LeakObservation] Unable to " + (enable ? "add" : "remove") + " the collection hook", th);
        }
    }
}

package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.memoryleaks.config.ActionHandler;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries out the memory leak commands of the server: start and stop a profiling session, and the
 * user's actions on monitored objects.
 */
public class MemoryLeakUserActionHandler {

    /**
     * Activates leak detection and records new collections for the given time.
     *
     * @param captureDuration  minutes to record new collections
     * @param samplingInterval minutes between releases of the recorded objects that do not grow
     */
    public static void startMemoryLeakProfiling(int captureDuration, int samplingInterval) {
        JavaAgent.logger.info("Memory leak profiling requested. Duration: " + captureDuration + " minute(s), sampling interval: " + samplingInterval + " minute(s)");
        AutomaticLeakDetection.getInstance().activate();
        AutomaticLeakDetection.OnDemandCollectionRecorder.getInstance().startOnDemandCollectionRecorder(captureDuration, samplingInterval);
    }

    public static void stopMemoryLeakProfiling() {
        JavaAgent.logger.info("Memory leak profiling stop requested.");
        AutomaticLeakDetection.getInstance().deActivate();
    }

    /**
     * Each event is an object with the keys "action" (1 summary, 2 ignore leak, 3 trace) and
     * "objectid" (the object's monitoring ID). Events that lack either are skipped.
     */
    public static void processUserTriggeredActions(List userEvents) {
        Map<Integer, List<ActionHandler>> actionMap = new HashMap<Integer, List<ActionHandler>>();
        for (Object event : userEvents) {
            try {
                Map eventMap = (Map) event;
                int actionId = Integer.parseInt(String.valueOf(eventMap.get("action"))); //No I18N
                long objectId = Long.parseLong(String.valueOf(eventMap.get("objectid"))); //No I18N
                List<ActionHandler> actions = actionMap.get(actionId);
                if (actions == null) {
                    actions = new ArrayList<ActionHandler>();
                    actionMap.put(actionId, actions);
                }
                actions.add(new ActionHandler(actionId, objectId));
            } catch (Throwable th) {
                JavaAgent.logger.warn("Invalid memory leak user action: " + event);
            }
        }
        AutomaticLeakDetection.getInstance().delegateAction(actionMap);
    }
}

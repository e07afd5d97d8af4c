/*
 * Registers two collections with the object monitor after starting the in-process agent and
 * turning on leak detection. It then adds 500 elements to one before each of six analyzer runs,
 * while the other stays at 1000 entries. The assertions read the monitor's leak map, keyed by each
 * ObjectDetails UUID, so they depend on the analyzer flagging objects in that same monitor
 * singleton. Detection is turned off in finally, so later tests in the JVM never see an active
 * detector.
 */
package com.calvodex.apminsight.agent.memoryleaks.config;

import com.calvodex.apminsight.agent.metrics.InProcessAgent;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectDetails;
import com.calvodex.apminsight.agent.memoryleaks.monitor.ObjectMonitor;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Leak detection as the server starts it: two collections in the object monitor, the analyzer
 * run repeatedly. Only the collection that grows steadily is flagged.
 */
class MemoryLeakRegressionTest {

    @Test
    void steadilyGrowingCollectionIsFlaggedStableOneIsNot() throws Exception {
        InProcessAgent.start();
        AutomaticLeakDetection detection = AutomaticLeakDetection.getInstance();
        detection.activate();
        try {
            ObjectMonitor monitor = ObjectMonitor.getInstance();
            List<String> growing = new ArrayList<String>();
            Map<Integer, String> stable = new HashMap<Integer, String>();
            for (int i = 0; i < 1000; i++) {
                stable.put(i, "value-" + i);
            }
            // Sizes are taken once, at registration, so the growing list's baseline is the size of
            // an empty list.
            ObjectDetails growingDetails = new ObjectDetails(growing, "growing", monitor.getMemoryCalculator().getSize(growing));
            ObjectDetails stableDetails = new ObjectDetails(stable, "stable", monitor.getMemoryCalculator().getSize(stable));
            assertTrue(monitor.monitorObjectSize(growingDetails));
            assertTrue(monitor.monitorObjectSize(stableDetails));

            MemoryAnalyzer analyzer = detection.getMemoryAnalyzer();
            // Six rounds of 500 additions bring the list to 3000 items, and each analyzer run sees
            // it larger than the run before.
            for (int run = 0; run < 6; run++) {
                for (int i = 0; i < 500; i++) {
                    growing.add("item-" + run + "-" + i);
                }
                Thread.sleep(5);
                analyzer.run();
            }

            assertTrue(monitor.getLeakObject().containsKey(growingDetails.getObjectUUID()), "growing collection not flagged");
            assertFalse(monitor.getLeakObject().containsKey(stableDetails.getObjectUUID()), "stable collection flagged");
        } finally {
            detection.deActivate();
        }
    }
}

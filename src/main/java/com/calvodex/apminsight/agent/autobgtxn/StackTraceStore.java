/*
 * Collects stack traces one at a time and, at every 20th, hands a copy to a StackTraceAnalyser
 * started on a worker thread. A separate periodic entry point snapshots the stacks of all live
 * threads and starts a scheduled analysis only when checkCriteria passes. The pending list and the
 * two cycle counters are static and shared by both paths. Once a dropped-trace batch is started,
 * StackTraceAnalyser.willAnalyseDroppedTrackers is set, and from then on checkCriteria turns down
 * scheduled runs while that flag stays set.
 */
package com.calvodex.apminsight.agent.autobgtxn;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.ClassTransformer;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StackTraceStore {

    private static List<StackTraceElement[]> stackTracesList = new ArrayList<StackTraceElement[]>();

    public static boolean isStackTraceStoreInitialized = false ;

    /**
     * Starts at 1 and also caps scheduled runs: with a maximum of 3, cycles 1 to 3 run, and the
     * check fails once the count reaches 4.
     */
    private static int scheduledAnalysisCount = 1;
    /**
     * Only used as the suffix of the analyser thread name; it grows by one for each batch that is
     * handed over.
     */
    public static int droppedStackAnalysisCount=1;

    public static void addToStackTracesList(StackTraceElement[] ste){
        stackTracesList.add(ste);
        // collected stack traces are handed over for analysis in batches of 20
        if((stackTracesList.size() % 20) == 0){
            if (StackTraceAnalyser.canAcceptStackTraces()){
                StackTraceAnalyser.willAnalyseDroppedTrackers = true; //set dropped tracker analysis is initiated
                // A copy is passed because the shared list is cleared right after, which would
                // otherwise empty the analyser's input.
                WorkerThreadFactory.getInstance().newThread(new StackTraceAnalyser(new ArrayList<StackTraceElement[]>(stackTracesList)), "dropped-stack-trace-analyzer" + droppedStackAnalysisCount).start();
                droppedStackAnalysisCount++;
            }
            // Runs whether or not the batch was accepted, so a batch of 20 is discarded while an
            // analysis is busy.
            stackTracesList.clear();
        }

    }

    public static void checkAndStartPeriodicAnalysis(){

        JavaAgent.logger.debug("Checking if scheduled stack trace analysis is needed...");
        if(checkCriteria()) {
            JavaAgent.logger.info("Starting scheduled stack trace analysis. Cycle " + scheduledAnalysisCount);

            List<StackTraceElement[]> allCurrentThreadsSTs = new ArrayList<StackTraceElement[]>();

            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                allCurrentThreadsSTs.add(entry.getValue());
            }

            WorkerThreadFactory.getInstance().newThread(new StackTraceAnalyser(new ArrayList<StackTraceElement[]>(allCurrentThreadsSTs)), "scheduled-stack-trace-analyzer-" + scheduledAnalysisCount).start();

            scheduledAnalysisCount++;
        }

    }

    private static boolean checkCriteria(){

        if(!JavaAgent.getInstance().agentConfig.isBgSequenceAutoDiscoveryEnabled()){
            JavaAgent.logger.debug("[Scheduled st analysis] Background sequence auto discovery is disabled. Analysis will not be done.");
            return false;
        }
        else if(StackTraceAnalyser.willAnalyseDroppedTrackers){
            JavaAgent.logger.debug("[Scheduled st analysis] Analysis will be done based on dropped trackers.");
            return false;
        }

        else if(scheduledAnalysisCount > JavaAgent.getInstance().agentConfig.getMaxBgSequenceAnalysisCount()){
             JavaAgent.logger.info("[Scheduled st analysis] Number of cycles limit reached for scheduled analysis : " + JavaAgent.getInstance().agentConfig.getMaxBgSequenceAnalysisCount());
             return false;
        }
        else if(!StackTraceAnalyser.canAcceptStackTraces()) {
            JavaAgent.logger.debug("[Scheduled st analysis] Analysis is already in progress.");
            return false;
        }
        else if(ClassTransformer.getNumberClzInstrumented() >= 0.05F*JavaAgent.getInstance().getInstrumentation().getAllLoadedClasses().length){
            JavaAgent.logger.debug("[Scheduled st analysis] Number of classes instrumented is >= 5% of loaded classes. Analysis will not be done.");
            JavaAgent.logger.debug("Number of classes instrumented = " + ClassTransformer.getNumberClzInstrumented());
            JavaAgent.logger.debug("LoadedClassesCount = " + JavaAgent.getInstance().getInstrumentation().getAllLoadedClasses().length);
            return false;
        }

        return true;

    }

}

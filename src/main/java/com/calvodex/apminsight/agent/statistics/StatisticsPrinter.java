/*
 * Builds one log line from the runtime's heap figures and a scan of every live thread. Agent
 * threads are recognised by the thread IDs remembered in WorkerThreadFactory. A single shared
 * instance serves every caller.
 */
package com.calvodex.apminsight.agent.statistics;

import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.concurrent.TimeUnit;

/**
 * Logs the agent's own footprint after each metric dispatch, as agent.print.statistics asks:
 * 0 prints nothing, 1 the heap and thread counts, 2 or more also each agent thread with its state
 * and CPU time.
 */
public class StatisticsPrinter {

    private static final StatisticsPrinter GLOBAL_PRINTER = new StatisticsPrinter();

    private StatisticsPrinter() {
    }

    public static StatisticsPrinter getGlobalPrinter() {
        return GLOBAL_PRINTER;
    }

    public void print(AgentLogger logger, Level level, byte detail) {
        if (detail <= 0) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder("[Agent statistics] Heap used: ");
        // Heap used is total minus free, and integer division truncates to whole MB: 5767168 bytes
        // (5.5 MB) prints as 5.
        sb.append((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)).append(" MB of ").append(runtime.maxMemory() / (1024 * 1024)).append(" MB max");
        int liveThreads = 0;
        int agentThreads = 0;
        StringBuilder agentThreadDetails = new StringBuilder();
        // getAllStackTraces captures every live thread's stack; only its key set is used here, and
        // the count includes the calling thread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            liveThreads++;
            if (WorkerThreadFactory.getInstance().isAgentThread(thread.getId())) {
                agentThreads++;
                if (detail > 1) {
                    long cpuTime = ThreadMxBeanUtil.getThreadTotalCpuTimeInNanoSec(thread.getId());
                    // -1 is printed as is, because TimeUnit.NANOSECONDS.toMillis(-1) would give 0
                    // and hide the missing value.
                    agentThreadDetails.append("\n\t").append(thread.getName()).append(' ').append(thread.getState())
                            .append(" cputime: ").append(cpuTime == -1 ? -1 : TimeUnit.NANOSECONDS.toMillis(cpuTime)).append(" ms");
                }
            }
        }
        sb.append(", live threads: ").append(liveThreads).append(", agent threads: ").append(agentThreads);
        // Per-thread details go after the counts, so everything is logged in one call.
        logger.log(level, sb.append(agentThreadDetails).toString());
    }
}

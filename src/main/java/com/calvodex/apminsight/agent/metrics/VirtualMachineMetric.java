package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metric.MetricConstants;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * One snapshot of the JVM's memory pools, garbage collectors, class loading and compilation,
 * taken when the object is created. JvmMetric reads the fields directly.
 */
public class VirtualMachineMetric {

    /**
     * Memory pool names the agent reports in one form for every collector, most specific first,
     * e.g. "PS Eden Space" and "G1 Eden Space" both become "Eden Space".
     */
    private static final String[] STANDARD_POOL_NAMES = {MetricConstants.MP_PERM_GEN_RO, MetricConstants.MP_PERM_GEN_RW, MetricConstants.MP_PERM_GEN,
            MetricConstants.MP_SURVIVOR, MetricConstants.MP_EDEN, MetricConstants.MP_TENURED, MetricConstants.MP_OLD_GEN, MetricConstants.MP_CODE_CACHE};

    /**
     * Each memory pool maps to [init, used, committed, max] in bytes.
     */
    HashMap<String, List> memoryUsage = new HashMap<String, List>();
    /**
     * Each garbage collector maps to [collection count, collection time in ms].
     */
    HashMap<String, List> garbageCollector = new HashMap<String, List>();
    long vmUpTime;
    int availProcessors;
    long totalLoadedClassCount;
    long totalMemory;
    long freeMemory;
    int loadedClassCount;
    long unloadedClassCount;
    /**
     * Total JIT compilation time in ms, or -1 where the JVM does not measure it.
     */
    long jitCompilationTime = -1;

    public VirtualMachineMetric() {
        Runtime runtime = Runtime.getRuntime();
        vmUpTime = ManagementFactory.getRuntimeMXBean().getUptime();
        availProcessors = runtime.availableProcessors();
        totalMemory = runtime.totalMemory();
        freeMemory = runtime.freeMemory();

        ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
        totalLoadedClassCount = classLoadingMXBean.getTotalLoadedClassCount();
        loadedClassCount = classLoadingMXBean.getLoadedClassCount();
        unloadedClassCount = classLoadingMXBean.getUnloadedClassCount();

        CompilationMXBean compilationMXBean = ManagementFactory.getCompilationMXBean();
        if (compilationMXBean != null && compilationMXBean.isCompilationTimeMonitoringSupported()) {
            jitCompilationTime = compilationMXBean.getTotalCompilationTime();
        }

        boolean standardize = JavaAgent.getInstance().getAgentConfig().shouldStandardizeMemoryPoolNames();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            MemoryUsage usage = pool.getUsage();
            if (usage != null) {
                String name = standardize ? getStandardPoolName(pool.getName()) : pool.getName();
                memoryUsage.put(name, Arrays.asList(usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax()));
            }
        }
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            garbageCollector.put(gc.getName(), Arrays.asList(gc.getCollectionCount(), gc.getCollectionTime()));
        }
    }

    private static String getStandardPoolName(String poolName) {
        for (String standardName : STANDARD_POOL_NAMES) {
            if (poolName.contains(standardName)) {
                return standardName;
            }
        }
        return poolName;
    }
}

package com.calvodex.apminsight.agent.memoryleaks.config;

import com.calvodex.apminsight.agent.memory.calc.MemoryCalculator;

import java.lang.instrument.Instrumentation;

/**
 * Settings shared by the parts of leak detection: the memory calculator that sizes the recorded
 * collections.
 */
public class LeakDetectionConfig {

    private static volatile MemoryCalculator memoryCalculator;

    public static void setMemoryCalculator(Instrumentation instrumentation) {
        memoryCalculator = new MemoryCalculator(instrumentation);
    }

    public static MemoryCalculator getMemoryCalculator() {
        return memoryCalculator;
    }
}

package com.calvodex.apminsight.agent.thread;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates every thread of the agent: daemon threads whose names start with "apminsight-". The ids
 * of the threads it creates are remembered, so that agent threads can be told apart from the
 * application's. It touches neither the configuration nor the logger, so it can be used before
 * either exists.
 */
public class WorkerThreadFactory implements ThreadFactory {

    private static final String THREAD_NAME_PREFIX = "apminsight-";
    private static final WorkerThreadFactory INSTANCE = new WorkerThreadFactory();

    private final AtomicInteger threadCount = new AtomicInteger();
    private final Set<Long> agentThreadIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    private WorkerThreadFactory() {
    }

    public static WorkerThreadFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return newThread(runnable, "worker-" + threadCount.incrementAndGet());
    }

    public Thread newThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name.startsWith(THREAD_NAME_PREFIX) ? name : THREAD_NAME_PREFIX + name);
        thread.setDaemon(true);
        agentThreadIds.add(thread.getId());
        return thread;
    }

    public boolean isAgentThread(long threadId) {
        return agentThreadIds.contains(threadId);
    }
}

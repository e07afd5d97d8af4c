/*
 * runTask dumps every thread, writes the dump to a file through dumpToFile, sends that file as the
 * action's response, and then deletes it. dumpToFile formats each thread through writeThreadInfo.
 * Each thread gets a header line, its frames up to the configured depth with lock and monitor
 * notes, and its locked synchronizers. The caller of dumpToFile owns the returned file.
 */
package com.calvodex.apminsight.agent.threads;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.ondemand.OnDemandTask;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes a dump of all threads to a file in the instance directory, each stack cut at
 * thread.dump.maxdepth frames. Run as a task it dumps the threads and sends the file to the
 * server as the response to the requesting action; the thread profiler only uses
 * {@link #dumpToFile(ThreadInfo[])}.
 */
public class ThreadDumpService extends OnDemandTask implements AgentServiceConstants {

    /**
     * Shared by all instances, so two dumps written in the same millisecond still get distinct
     * file names (…_7.txt, then …_8.txt).
     */
    private static final AtomicInteger dumpCounter = new AtomicInteger();

    private final boolean forProfiler;
    private final String actionId;

    /**
     * @param forProfiler true when the dump is taken for the thread profiler
     * @param actionId    ID of the server action that asked for the dump, null for the profiler
     */
    public ThreadDumpService(boolean forProfiler, String actionId) {
        super("thread-dump-service", TaskWeightage.LITE);
        this.forProfiler = forProfiler;
        this.actionId = actionId;
    }

    @Override
    public void runTask() {
        File dumpFile = null;
        try {
            // dumpFile is set only after dumpToFile returns, so the finally block deletes only a
            // file that was fully written.
            dumpFile = dumpToFile(ThreadMxBeanUtil.dumpAllThreads(true));
            // The response goes out under the default context.
            JavaAgent.getInstance().getAgentService().sendITAutomationActionResponse(ContextInfoManager.getInstance().getDefaultContextInfo(), THREAD_DUMP_OPERATION, actionId, dumpFile);
            JavaAgent.logger.info("[ThreadDumpService] Thread dump sent to server. Action ID: " + actionId);
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ThreadDumpService] Unable to generate or send thread dump. Action ID: " + actionId, th);
        } finally {
            if (dumpFile != null) {
                // Runs whether or not sending succeeded; the result of delete is ignored.
                dumpFile.delete();
            }
        }
    }

    @Override
    public boolean abortTask() {
        return false;
    }

    /**
     * Writes the given dump to a new file in the instance directory.
     *
     * @return the file written
     */
    public File dumpToFile(ThreadInfo[] dump) throws IOException {
        // Read once per dump, so all threads in one file are cut at the same depth.
        int maxDepth = JavaAgent.getInstance().getAgentConfig().threadDumpMaxDepth;
        // Profiler dumps and requested dumps get different prefixes; the rest is the current
        // millis and the counter, e.g. threaddump_<millis>_3.txt.
        String fileName = (forProfiler ? "profiler_threaddump_" : "threaddump_") + System.currentTimeMillis() + "_" + dumpCounter.incrementAndGet() + ".txt"; //No I18N
        File dumpFile = new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), fileName);
        // The writer is closed in finally even when a write fails, and the IOException reaches the
        // caller.
        Writer writer = new OutputStreamWriter(new FileOutputStream(dumpFile), StandardCharsets.UTF_8);
        try {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())); //No I18N
            writer.write("\nFull thread dump " + System.getProperty("java.vm.name") + " (" + System.getProperty("java.vm.version") + "):\n\n"); //No I18N
            for (ThreadInfo info : dump) {
                // Null entries are skipped.
                if (info != null) {
                    writeThreadInfo(writer, info, maxDepth);
                }
            }
        } finally {
            writer.close();
        }
        return dumpFile;
    }

    private void writeThreadInfo(Writer writer, ThreadInfo info, int maxDepth) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Header: quoted name, Id and state, with the lock, owner, suspended and native notes
        // appended only when they apply.
        sb.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId()).append(' ').append(info.getThreadState());
        // By the ThreadInfo contract, the lock name is null when the thread waits on no object,
        // and the owner name is null when no thread owns that lock.
        if (info.getLockName() != null) {
            sb.append(" on ").append(info.getLockName());
        }
        if (info.getLockOwnerName() != null) {
            sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=").append(info.getLockOwnerId());
        }
        if (info.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (info.isInNative()) {
            sb.append(" (in native)");
        }
        sb.append('\n');
        StackTraceElement[] stackTrace = info.getStackTrace();
        MonitorInfo[] lockedMonitors = info.getLockedMonitors();
        // With 40 frames and a maxDepth of 25, frames 0 to 24 are written and then "..."; a
        // maxDepth of 0 or less writes no frames, only "..." if the stack is not empty.
        int depth = Math.min(stackTrace.length, maxDepth);
        for (int i = 0; i < depth; i++) {
            sb.append("\tat ").append(stackTrace[i]).append('\n');
            // The lock the thread waits on is shown only under the top frame; BLOCKED says
            // "blocked on", WAITING and TIMED_WAITING say "waiting on", and other states add
            // nothing.
            if (i == 0 && info.getLockInfo() != null) {
                switch (info.getThreadState()) {
                    case BLOCKED:
                        sb.append("\t-  blocked on ").append(info.getLockInfo()).append('\n');
                        break;
                    case WAITING:
                    case TIMED_WAITING:
                        sb.append("\t-  waiting on ").append(info.getLockInfo()).append('\n');
                        break;
                    default:
                }
            }
            // Each monitor is printed under the frame whose index equals its locked stack depth,
            // so monitors locked at a frame beyond the cut, or reporting a negative depth, are not
            // listed.
            for (MonitorInfo monitor : lockedMonitors) {
                if (monitor.getLockedStackDepth() == i) {
                    sb.append("\t-  locked ").append(monitor).append('\n');
                }
            }
        }
        if (depth < stackTrace.length) {
            sb.append("\t...\n");
        }
        // Synchronizers are listed after the frames, whatever the depth cut.
        LockInfo[] synchronizers = info.getLockedSynchronizers();
        if (synchronizers.length > 0) {
            sb.append("\n\tNumber of locked synchronizers = ").append(synchronizers.length).append('\n');
            for (LockInfo lock : synchronizers) {
                sb.append("\t- ").append(lock).append('\n');
            }
        }
        sb.append('\n');
        // Each thread is formatted in full in memory and then written with one call.
        writer.write(sb.toString());
    }
}

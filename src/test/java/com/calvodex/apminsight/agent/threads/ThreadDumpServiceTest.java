package com.calvodex.apminsight.agent.threads;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.metrics.InProcessAgent;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A dump as the thread profiler saves it: written to the instance directory, holding the current
 * thread, each stack cut at thread.dump.maxdepth frames.
 */
class ThreadDumpServiceTest {

    @Test
    void dumpHoldsCurrentThreadCutAtMaxDepth() throws Exception {
        InProcessAgent.start();
        File dump = new ThreadDumpService(true, null).dumpToFile(ThreadMxBeanUtil.dumpAllThreads(true));
        try {
            assertEquals(JavaAgent.getInstance().getAgentConfig().getInstanceDir().getAbsoluteFile(), dump.getParentFile().getAbsoluteFile());
            String text = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
            String header = "\"" + Thread.currentThread().getName() + "\" Id=" + Thread.currentThread().getId() + " ";
            assertTrue(text.contains(header), "current thread missing from dump");

            // JUnit runs this test more than 20 frames deep, so its stack is cut.
            String[] ownEntry = text.substring(text.indexOf(header)).split("\n\n")[0].split("\n");
            int frames = 0;
            for (String line : ownEntry) {
                if (line.startsWith("\tat ")) {
                    frames++;
                }
            }
            assertEquals(JavaAgent.getInstance().getAgentConfig().threadDumpMaxDepth, frames);
            assertEquals("\t...", ownEntry[ownEntry.length - 1]);
        } finally {
            dump.delete();
        }
    }
}

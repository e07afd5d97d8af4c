package com.calvodex.apminsight.agent.tracing;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A stack written as a JSON array of frames ("class.method(file:line)"). Frames are kept as text,
 * so the stack holds no reference to the classes.
 */
public class StackTrace implements JSONStreamAware {

    private static final String AGENT_PACKAGE = "com.calvodex.apminsight.agent.";

    private final List<String> frames;

    /**
     * Drops the agent's own frames and Thread.getStackTrace, then keeps at most
     * thread.dump.maxdepth frames.
     */
    public StackTrace(StackTraceElement[] stackTraceElements) {
        this(stackTraceElements, true);
    }

    /**
     * @param trim false keeps the frames as given
     */
    public StackTrace(StackTraceElement[] stackTraceElements, boolean trim) {
        frames = new ArrayList<String>();
        if (stackTraceElements == null) {
            return;
        }
        int maxDepth = trim ? JavaAgent.getInstance().getAgentConfig().threadDumpMaxDepth : Integer.MAX_VALUE;
        for (StackTraceElement element : stackTraceElements) {
            if (frames.size() >= maxDepth) {
                break;
            }
            if (trim && (element.getClassName().startsWith(AGENT_PACKAGE)
                    || (element.getClassName().equals(Thread.class.getName()) && element.getMethodName().equals("getStackTrace")))) {
                continue;
            }
            frames.add(element.toString());
        }
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONArray.writeJSONString(frames, out);
    }

    @Override
    public String toString() {
        return frames.toString();
    }
}

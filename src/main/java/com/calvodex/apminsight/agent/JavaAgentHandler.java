package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.org.apache.logging.log4j.Level;

/**
 * Receives the calls of woven methods and of the public API, and hands them to the tracker service.
 * <p>
 * Woven code calls the static {@link #enter}, {@link #exit} and {@link #exitOnError}, and for loops
 * {@link #enterLoop} and {@link #exitLoop}. Their names and descriptors are baked into the woven
 * bytes, and they use only Object and JDK types, so woven code links to this class alone. They
 * never throw into the application. Calls made while the agent itself runs on the thread (for
 * example a tracker reading a woven JDK method at exit) are not tracked.
 */
public final class JavaAgentHandler {

    /**
     * Set while the agent runs on this thread, so that woven methods it calls are not tracked.
     */
    private static final ThreadLocal<boolean[]> AGENT_CALL = new ThreadLocal<boolean[]>() {
        @Override
        protected boolean[] initialValue() {
            return new boolean[1];
        }
    };

    private final JavaAgentConfig agentConfig;
    private final TrackerService trackerService;

    public JavaAgentHandler(JavaAgentConfig agentConfig, TrackerService trackerService) {
        this.agentConfig = agentConfig;
        this.trackerService = trackerService;
    }

    /**
     * Entry probe of a woven method, called before its body.
     *
     * @param pointcutName pointcut name of the definition that wove the method
     * @param className    internal name of the woven class
     * @param methodName   method name
     * @param thisObj      the instance, or null for a static method
     * @param args         a fresh array of the arguments, primitives boxed
     * @param annotations  the matched annotation values, or null
     * @return the tracker to hand to the exit probe, or null when there is nothing to close
     */
    public static Object enter(String pointcutName, String className, String methodName, Object thisObj, Object[] args, String annotations) {
        JavaAgentHandler handler = JavaAgent.getHandler();
        if (handler == null) {
            return null;
        }
        boolean[] agentCall = AGENT_CALL.get();
        if (agentCall[0]) {
            return null;
        }
        agentCall[0] = true;
        try {
            return handler.trackerService.startTracker(pointcutName, className, methodName, thisObj, args, annotations);
        } catch (Throwable th) {
            logError("entry", pointcutName, th);
            return null;
        } finally {
            agentCall[0] = false;
        }
    }

    /**
     * Exit probe of a woven method that returns normally.
     *
     * @param tracker     what {@link #enter} returned
     * @param opcode      the return instruction
     * @param returnValue the returned value, primitives boxed, null for void
     */
    public static void exit(Object tracker, int opcode, Object returnValue) {
        JavaAgentHandler handler = JavaAgent.getHandler();
        if (handler == null || !(tracker instanceof Tracker)) {
            return;
        }
        boolean[] agentCall = AGENT_CALL.get();
        boolean outer = agentCall[0];
        agentCall[0] = true;
        try {
            handler.trackerService.stopTracker((Tracker) tracker, opcode, returnValue);
        } catch (Throwable th) {
            handler.dropOnError((Tracker) tracker, th);
        } finally {
            agentCall[0] = outer;
        }
    }

    /**
     * Exit probe of a woven method that ends with a throwable. The woven code rethrows it
     * afterwards.
     *
     * @param tracker   what {@link #enter} returned
     * @param throwable the throwable leaving the method
     */
    public static void exitOnError(Object tracker, Throwable throwable) {
        JavaAgentHandler handler = JavaAgent.getHandler();
        if (handler == null || !(tracker instanceof Tracker)) {
            return;
        }
        boolean[] agentCall = AGENT_CALL.get();
        boolean outer = agentCall[0];
        agentCall[0] = true;
        try {
            handler.trackerService.stopTracker((Tracker) tracker, throwable);
        } catch (Throwable th) {
            handler.dropOnError((Tracker) tracker, th);
        } finally {
            agentCall[0] = outer;
        }
    }

    /**
     * Loop entry probe, woven (with transaction.trace.track.loop on) on the paths that enter a loop of
     * a woven method. The setting is read again here, so turning it off stops the tracking of loops
     * already woven.
     *
     * @param methodTracker what {@link #enter} returned for the method holding the loop
     * @param className     internal name of the woven class
     * @param methodName    method name
     * @param line          source line of the loop, or -1 when the class has none
     * @return the loop tracker to hand to {@link #exitLoop}, or null when the loop is not tracked
     */
    public static Object enterLoop(Object methodTracker, String className, String methodName, int line) {
        JavaAgentHandler handler = JavaAgent.getHandler();
        if (handler == null || !(methodTracker instanceof Tracker)) {
            return null;
        }
        boolean[] agentCall = AGENT_CALL.get();
        if (agentCall[0]) {
            return null;
        }
        agentCall[0] = true;
        try {
            return handler.agentConfig.shouldTrackLoops() ? handler.trackerService.startLoop((Tracker) methodTracker, className, methodName, line) : null;
        } catch (Throwable th) {
            logError("loop entry", className + "." + methodName, th);
            return null;
        } finally {
            agentCall[0] = false;
        }
    }

    /**
     * Loop exit probe, woven on every way out of a loop, and for all the loops of the method before
     * its exit probes.
     *
     * @param loop what {@link #enterLoop} returned, or null when the loop is not open
     */
    public static void exitLoop(Object loop) {
        if (loop == null) {
            return;
        }
        JavaAgentHandler handler = JavaAgent.getHandler();
        if (handler == null || !(loop instanceof Tracker)) {
            return;
        }
        boolean[] agentCall = AGENT_CALL.get();
        boolean outer = agentCall[0];
        agentCall[0] = true;
        try {
            handler.trackerService.stopLoop((Tracker) loop);
        } catch (Throwable th) {
            try {
                logError("loop exit", String.valueOf(loop), th);
                handler.trackerService.dropLoop((Tracker) loop);
            } catch (Throwable ignored) {
                // Nothing may reach the application.
            }
        } finally {
            agentCall[0] = outer;
        }
    }

    /**
     * Closes a tracker of the public API. A failure is thrown to the caller, which drops the
     * tracker itself.
     */
    public void exitTracker(Tracker tracker, int opcode, Object returnValue) {
        boolean[] agentCall = AGENT_CALL.get();
        boolean outer = agentCall[0];
        agentCall[0] = true;
        try {
            trackerService.stopTracker(tracker, opcode, returnValue);
        } finally {
            agentCall[0] = outer;
        }
    }

    /**
     * Closes a tracker of the public API whose work ended with the given throwable. A failure is
     * thrown to the caller, which drops the tracker itself.
     */
    public void exitTracker(Tracker tracker, Throwable throwable) {
        boolean[] agentCall = AGENT_CALL.get();
        boolean outer = agentCall[0];
        agentCall[0] = true;
        try {
            trackerService.stopTracker(tracker, throwable);
        } finally {
            agentCall[0] = outer;
        }
    }

    private void dropOnError(Tracker tracker, Throwable cause) {
        try {
            logError("exit", String.valueOf(tracker), cause);
            trackerService.dropTracker(tracker);
        } catch (Throwable th) {
            // Nothing may reach the application.
        }
    }

    private static void logError(String probe, String what, Throwable th) {
        try {
            JavaAgent.logger.log(Level.DEBUG, "[JavaAgentHandler] Error at " + probe + " of " + what, th);
        } catch (Throwable ignored) {
            // Nothing may reach the application.
        }
    }
}

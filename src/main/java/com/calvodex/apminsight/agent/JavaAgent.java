package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.autoupgrade.AgentUpgrader;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.instrumentation.ClassRetransformationEngine;
import com.calvodex.apminsight.agent.instrumentation.ClassTransformer;
import com.calvodex.apminsight.agent.instrumentation.Log4j2PluginPreloadingClassTransformer;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.logging.LoggingConfig;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.sequence.SequenceTraceStore;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.JdkModuleOpener;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

/**
 * Single agent instance per JVM; the static fields are shared by premain, agentmain and the
 * shutdown hook.
 */
public final class JavaAgent implements JavaAgentConstants {

    private static JavaAgent agent;
    private static JavaAgentHandler agentHandler;
    private Instrumentation inst;
    /**
     * List of all {@code ClassFileTransformer} instances added to javaagent.
     */
    private static List<ClassFileTransformer> classTransformersList = new ArrayList<>(1);
    public JavaAgentConfig agentConfig;
    public static AgentLogger logger;
    private JavaAgentService agentService;
    private AgentUpgrader agentUpgrader = null;
    private ClassRetransformationEngine classRetransformEngine;

    private static boolean isAgentStarted = false;

    /**
     * Java agent entry point. premain() will be called before the application's
     * actual entry main() method is called.
     * <p> <b>Note:</b> We cannot access any application classes in this method.
     *
     * @param options Options passed to agent.
     * @param inst    Instrumentation which provides hooks to inspect and modify class files being loaded into JVM.
     */
    public static void premain(String options, Instrumentation inst) {
        // A repeated premain or agentmain call does nothing once an agent exists. createAgent sets
        // the instance before initialize runs, so a failed start is never retried.
        if (agent != null) {
            return;
        }
        // Registered without retransform ability and removed in the finally block, so it only sees
        // classes loaded during agent startup, whether startup succeeds or fails.
        ClassFileTransformer log4j2PluginPreloadingClassTransformer = new Log4j2PluginPreloadingClassTransformer();
        inst.addTransformer(log4j2PluginPreloadingClassTransformer, false);

        try {
            agent = createAgent();
            agent.initialize(inst, options);
            logger.info("APM Insight agent initialized successfully.");
            agent.start(); //transformers are added and classes are retransformed here
            logger.info("APM Insight agent started successfully.");
            // Set only after start returns normally; agentmain reads it to decide whether to
            // retransform every class.
            isAgentStarted = true;
            // Runs after the agent counts as started, so a failure here is logged below but does
            // not clear isAgentStarted.
            agent.openRequiredJdkModules();
        } catch (FatalException e) {
            // The logger may still be null if the failure happened before configuration set it up.
            if (logger != null) {
                logger.fatal("Agent is aborting initialization.", e);
            }
        } catch (Throwable th) {
            JavaAgentUtil
                    .print("APM Insight: SEVERE: Could not create/start APM Insight agent! Exception: " + th.getMessage());
            if (logger != null) {
                logger.log(Level.FATAL, "Could not create/start APM Insight agent!!", th);
            }
            // The trace goes to the default stream as well, because the logger may not exist.
            th.printStackTrace(JavaAgentUtil.getDefaultPrintStream());
        } finally {
            inst.removeTransformer(log4j2PluginPreloadingClassTransformer);
        }
    }

    public static void main(String[] args) {
        CommandLineArgsParser parser = new CommandLineArgsParser();
        parser.parse(args);
    }

    /**
     * Java agent entry point while attaching with the application.
     *
     * @param options Options passed to agent.
     * @param inst    Instrumentation which provides hooks to inspect and modify class files being loaded into JVM.
     */
    public static void agentmain(String options, final Instrumentation inst) {
        // agentmain returns at once; the whole startup runs on a separate worker thread.
        WorkerThreadFactory.getInstance().newThread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("apminsight-Main-Starter");
                premain(options, inst);
                // When attaching late, classes loaded before the attach have already escaped the
                // transformer, so all of them are retransformed, not only the escaped ones.
                if (isAgentStarted) {
                    try {
                        agent.classRetransformEngine.retransformAllClasses();
                    } catch (Throwable th) {
                        logger.log(Level.WARN, "[AgentMain] Error occurred while retransforming. ", th);
                    }
                }
            }
        }).start();
    }


    public static JavaAgent getInstance() {
        return agent;
    }

    public static JavaAgent createAgent() throws FatalException {
        if (agent == null) {
            agent = new JavaAgent();
        }
        return agent;
    }

    /**
     * Constructs agent session specific properties.
     * The options passed to agent are used to create the agent's config(JavaAgentConfig) instance.
     * An object of JavaAgentService will be created here.
     *
     * @param inst Instrumentation used by the agent
     * @see JavaAgentConfig
     * @see JavaAgentService
     */
    private void initialize(Instrumentation inst, String options) throws FatalException {
        // Order matters: the service needs the config, and the handler needs the service's tracker
        // service.
        this.inst = inst;
        agentConfig = new JavaAgentConfig(this, options);
        agentService = new JavaAgentService(agentConfig);
        agentHandler = new JavaAgentHandler(agentConfig, agentService.getTrackerService());
        classRetransformEngine = new ClassRetransformationEngine(inst);
    }

    /**
     * If {@code apminsight_noinstrument} property is not set as TRUE,
     * transformers required will be added to agent and escaped classes will be retransformed.
     * Agent services are then initialized in a separate thread.
     *
     * @see JavaAgent--setupTransformers
     */
    public void start() {
        // Only a property value of "true" (any case) skips instrumentation. The shutdown hook and
        // the services still start either way.
        if (!Boolean.parseBoolean(System.getProperty("apminsight_noinstrument"))) {
            setupTransformers(inst);
            classRetransformEngine.retransformEscaped();
        }

        setupShutdownHooks();

        String threadName = "apminsight-services-starter";
        // Service initialisation runs off the calling thread, so premain does not wait for it.
        WorkerThreadFactory.getInstance().newThread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("apminsight-services-starter");
                logger.info("apminsight-services-starter started");
                agentService.init();
                logger.info("apminsight-services-starter finished");
                // Console logging is left alone; any other logger has its location updated after
                // the services finish init. A failure only logs a warning.
                if (agentConfig.getLoggingConfig().getLoggerName() != LoggingConfig.CONSOLE_LOGGER.getLoggerName()) {
                    try {
                        agentConfig.updateLogging(LoggingConfig.STARTUP_LOGGER.getLogFileName());
                    } catch (FatalException | IOException e) {
                        logger.warn("Exception while updating log location - "+e);
                    }
                }
            }
        }).start();
    }

    /**
     * Removes class transformers, shuts down agent services and clears collected data.
     */
    public boolean shutdown() {
        logger.info("Agent shutting down.");
        // Cleared first, so a later enableAgent or disableAgent call rewrites the state. Always
        // returns false.
        agentConfig.agentVerified = false;
        removeAllTransformers();
        agentService.shutdown();
        for (MetricStore metricStore : MetricStoreController.getAllMetricStore()) {
            metricStore.cleanMetricStore();
        }
        SequenceTraceStore.emptySequenceTraceStore();
        SequenceHeaderQueue.clean();
        return false;
    }

    public static JavaAgentHandler getHandler() {
        return agentHandler;
    }

    /**
     * The first call only marks the context and records the time. Later calls delete once
     * scheduleDays have passed, e.g. 3 days = 259,200,000 ms. Returns false only when it deletes.
     */
    public boolean deleteAgent(ContextInfo info, int scheduleDays) {
        if (info.getInstanceState() != AgentState.MARKED_FOR_DELETE) {
            info.agentMarkedForDeleteTime = System.currentTimeMillis();
            return disableAgent(info, AgentState.MARKED_FOR_DELETE);
        } else {
            long markedForDeleteTime = info.agentMarkedForDeleteTime;
            // The long literals keep the product in long arithmetic, so large day counts don't
            // overflow int.
            if ((System.currentTimeMillis() - markedForDeleteTime) >= (scheduleDays * 24L * 60L * 60L * 1000L)) {
                if (!agentConfig.isContextMonitoringEnabled()) { // agent should be shutdown only if context monitoring is disabled
                    shutdown();
                }
                info.setAgentState(AgentState.DELETED);
                agentConfig.writeAgentInfo(info);
                return false;
            }
            return true;
        }
    }

    /**
     * State is written and stores are cleared only when the agent is unverified or the state
     * changes. Returns true in every case.
     */
    public boolean disableAgent(ContextInfo info, AgentState state) {
        if (!agentConfig.agentVerified || info.getInstanceState() != state) {
            logger.info("Agent state is : " + state + ". Disabling monitoring for context '" + info.getContextName() + "'");
            info.setAgentState(state);
            cleanStore();
            agentConfig.writeAgentInfo(info);
        } else {
            return true;
        }
        return true;
    }

    public void cleanStore() {
        for (MetricStore metricStore : MetricStoreController.getAllMetricStore()) {
            metricStore.cleanMetricStore();
        }
        SequenceTraceStore.emptySequenceTraceStore();
        SequenceHeaderQueue.clean();
    }

    /**
     * Unlike disableAgent, enabling leaves the collected stores untouched.
     */
    public boolean enableAgent(ContextInfo info) {
        if (!agentConfig.agentVerified || info.getInstanceState() != AgentState.MANAGED) {
            logger.info("Enabling the agent for context '" + info.getContextName() + "'");
            info.setAgentState(AgentState.MANAGED);
            agentConfig.writeAgentInfo(info);
        } else {
            return true;
        }
        return true;
    }

    /**
     * Transformer used by agent for all of its instrumentation purposes
     * will be added in this method. These transformers will be removed from
     * javaagent only when agent is shutdowned.
     *
     * @see JavaAgent--removeAllTransformers()
     */
    private void setupTransformers(Instrumentation inst) {
        ClassTransformer classTransformer = new ClassTransformer(agent);
        // canRetransform is true so the retransformation engine's calls pass classes through this
        // transformer. It is kept in the list for removal on shutdown.
        inst.addTransformer(classTransformer, true);
        logger.info("Javaagent setupTransformers completed with canRetransform as " + inst.isRetransformClassesSupported());
        classTransformersList.add(classTransformer);
    }

    /**
     * Removes all class transformers added by the agent.
     * This is done when the agent needs to shutdown.
     *
     */
    private void removeAllTransformers() {
        // The list is not cleared afterwards, so the logged count is every transformer ever added.
        for (ClassFileTransformer ct : classTransformersList) {
            inst.removeTransformer(ct);
        }
        logger.info(classTransformersList.size() + " transformer(s) successfully removed from instrumentation.");
    }

    private void setupShutdownHooks() {
        Runtime.getRuntime().addShutdownHook(new OnAppServerShutdownCleaner());
    }

    public JavaAgentService getAgentService() {
        return agentService;
    }

    public JavaAgentConfig getAgentConfig() {
        return agentConfig;
    }

    public ClassRetransformationEngine getClassRetransformEngine() {
        return classRetransformEngine;
    }

    public Instrumentation getInstrumentation() {
        return inst;
    }

    public void setAgentUpgrader(AgentUpgrader agentUpgrader) {
        this.agentUpgrader = agentUpgrader;
        logger.info("AgentUpgrader (" + this.agentUpgrader.toString() + ") was set to act when appserver shuts down.");
    }

    /**
     * This thread will execute steps required for graceful termination of Agent session, when JVM is about to terminate.
     * It will be registered as a termination hook with Java Runtime.
     */
    final class OnAppServerShutdownCleaner extends Thread {

        OnAppServerShutdownCleaner() {
            this.setName("apminsight-cleaner");
            // Non-daemon so the hook thread is not abandoned while the JVM exits.
            this.setDaemon(false);
        }

        @Override
        public void run() {
            // Order matters: the agent is shut down before any upgrade runs, and the shutdown time
            // is recorded last.
            agent.shutdown();

            if (agentUpgrader != null) {
                agentUpgrader.execute();
            }

            try {
                long shutdownTime = System.currentTimeMillis();
                File file = new File(agentConfig.getInstanceDir(), "apminsight.info");
                // Replaces an existing "agent.shutdown.time=<digits>" entry. If the file has no
                // such key, the contains check fails and the entry is appended.
                String contentToWrite = FileUtil.getInstance().readCharacterFile(file).replaceAll("agent.shutdown.time=\\d+", "agent.shutdown.time=" + shutdownTime);
                if (contentToWrite.contains("agent.shutdown.time")) {
                    FileUtil.getInstance().writeCharacterFile(file, contentToWrite);
                } else {
                    Utils.appendContentToFile(file, "agent.shutdown.time=" + shutdownTime);
                }
            } catch (Exception e) {}
        }
    }

    public void openRequiredJdkModules(){
        JdkModuleOpener.open(inst);
    }
}

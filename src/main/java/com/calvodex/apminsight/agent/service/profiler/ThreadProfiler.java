/*
 * Runs one thread-profiling session on the calling thread: it takes a fixed number of stack
 * samples spaced by a sampling interval, each in a fresh sampler thread writing into a shared
 * ProfilerDatav2, then reports the result. Static fields track the single active session; an
 * on-demand request pre-empts a running scheduled one, while a running on-demand session blocks
 * all others. When sampling ends with data, an on-demand session writes the tree to a file and
 * uploads it with saved dumps, a scheduled one builds the tree in memory, and both pass marked
 * methods to the interceptor factory on a known dispatcher. resetProfiler clears session and
 * shared state at the end.
 */
package com.calvodex.apminsight.agent.service.profiler;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.ondemand.OnDemandTask;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadProfiler extends OnDemandTask {

    private int samplingInterval;
    private int profilingDuration;
    private int numberOfThreads;
    private Thread profilingThread;
    private ProfilerDatav2 profilerData;
    private JavaAgentConfig agentConfig;
    /**
     * Set by abortTask or by an InterruptedException; checked by the sampling loop and by
     * waitBeforeSample after each minute.
     */
    private boolean isInterrupted = false;
    private final ProfilerType incomingProfilerType;
    /**
     * Shared across instances: the type, instance and active flag of the session now running,
     * which getGoAheadSignal reads to decide who may start.
     */
    private static ProfilerType currentlyRunningProfilerType;
    private static ThreadProfiler currentRunningProfiler;
    private static boolean isProfilerActive;
    private AgentLogger logger;
    private int topNThreads;
    private ScheduledExecutorService executorService;
    private TransactionProfilerService txnProfilerService;

    /**
     * Upload is attempted up to three times, sleeping RETRY_WAIT_TIME seconds after each failure.
     */
    private static final int MAX_RETRIES = 3;
    private static final int RETRY_WAIT_TIME = 30;

    protected enum ProfilerType{
        ON_DEMAND, SCHEDULED;
    }
    private static String taskName = "thread-profiler";
    private static TaskWeightage weightage = TaskWeightage.HEAVY;

    /**
     * @see #runTask() , schedulable on-demand task
	 */
    public ThreadProfiler(){
        super(taskName,weightage);
        this.init();
        // Scheduled runs read duration and interval from config later, in initializeProfiler.
        incomingProfilerType = ProfilerType.SCHEDULED;
        numberOfThreads = 50;
        topNThreads = 20;
    }

    /**
     * @see #startProfiler() , executable on-demand Task
     * @param profilingDuration profiler task will stop after this much duration
     * @param samplingInterval time gap between two consecutive stack trace samples
     * @param topN number of top threads to report; negative values fall back to 20
     */
    public ThreadProfiler(int profilingDuration, int samplingInterval, int topN){
        super(taskName,weightage);
        this.init();
        this.profilingDuration = profilingDuration;
        this.samplingInterval = samplingInterval;
        this.topNThreads = (topN < 0) ? 20 : topN;
        this.incomingProfilerType = ProfilerType.ON_DEMAND;
        // On-demand runs pass -1 as the thread count to each sampler, where the scheduled
        // constructor passes 50.
        this.numberOfThreads = -1;
    }

    /**
     * Both constructors call this, so the agent config and its logger must be available when an
     * instance is created.
     */
    private void init(){
        this.agentConfig = JavaAgent.getInstance().getAgentConfig();
        this.logger = agentConfig.getLogger();
    }
    
    @Override
    public void runTask() {
    	// A scheduled run is skipped when thread profiling is disabled in config; any run is
    	// skipped while the default context is inactive.
    	if ((incomingProfilerType == ProfilerType.SCHEDULED && !agentConfig.isThreadProfilingEnabled()) || !ContextInfoManager.getInstance().getDefaultContextInfo().isActive()) {
    		return;
    	}
    	logger.info("Incoming thread profiler type: "+ incomingProfilerType +" awating go ahead signal");
        boolean startProfiler = getGoAheadSignal();
        if (startProfiler) {
            startProfiler();
        }
    }

    /**
     * Returns true when nothing is running. A running on-demand session blocks every request; a
     * running scheduled session yields only to an on-demand request, which stops it first, and a
     * second scheduled request is refused.
     */
    private boolean getGoAheadSignal(){
        if(isProfilerActive){
            if(currentlyRunningProfilerType == ProfilerType.ON_DEMAND){
                logger.info("[ThreadProfiler] ON_DEMAND profiling in progress, cannot start another profiler task");
                return false;
            }
            return (incomingProfilerType == ProfilerType.ON_DEMAND) ? currentRunningProfiler.stopProfiler() : false;
        }
        return true;
    }

    /**
     * Duration is raised to at least 120 seconds, and the interval to a floor that grows with
     * duration: 60 below 600 seconds, 120 from 600 to 1199, 180 beyond. For example, a 900-second
     * run asking for 30 seconds gets 900/600 = 1, so the interval becomes 120.
     */
    private void initializeProfiler(){
        if(this.incomingProfilerType == ProfilerType.SCHEDULED){
        	profilingDuration = agentConfig.getThreadProfilingDuration();
        	samplingInterval = agentConfig.getThreadSamplingInterval();
        }
        if (profilingDuration < 120) {
            profilingDuration = 120;
            logger.info("Thread profiling duration set too low. Resetting to 120 seconds");
        }
        int mod = profilingDuration / 600;
        if(mod == 0){
            if(samplingInterval < 60){
            	samplingInterval = 60;
            }
        }
        else if(mod == 1){
            if(samplingInterval < 120){
            	samplingInterval = 120;
            }
        }
        else{
            if(samplingInterval < 180){
            	samplingInterval = 180;
            }
        }
        // The shared slot is claimed here, after the go-ahead check; the calling thread becomes
        // the profiling thread that abortTask interrupts.
        currentlyRunningProfilerType = incomingProfilerType;
        currentRunningProfiler = this;
        isProfilerActive = true;
        Thread.currentThread().setName("apminsight-"+currentlyRunningProfilerType.toString()+"-profiler");
        profilingThread = Thread.currentThread();
        profilerData = new ProfilerDatav2(agentConfig.getProfilingStacktraceDepth(), topNThreads);
        // Only on-demand sessions run the transaction profiler, every two seconds from the start,
        // against the same profile data.
        if(currentlyRunningProfilerType == ProfilerType.ON_DEMAND){
            executorService = Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory.getInstance());
            txnProfilerService = new TransactionProfilerService(profilerData);
            executorService.scheduleWithFixedDelay(txnProfilerService,0,2, TimeUnit.SECONDS);
        }
    }

    private void startProfiler(){
        try {
        	initializeProfiler();
            logger.info(incomingProfilerType.toString() +" Thread Profiling has started. Profiling Duration: " + profilingDuration / 60 +" minutes Sampling intervals: "+ samplingInterval / 60  +  " minutes");
            // Both values are ints, so the division truncates before floor; 600 seconds at 120
            // gives 5 + 1 = 6 samples.
            int numberOfSamples = (int) (Math.floor(profilingDuration / samplingInterval) + 1);
            // The pre-decrement runs the counter from samples-1 down to 0, one sampler per pass;
            // the pass that reaches 0 joins its sampler and exits without waiting.
            while (--numberOfSamples > -1 && !isInterrupted) {
                try {
                    // On-demand runs ask for a dump on passes where the counter is even, while
                    // fewer than five are saved; with 6 samples that is counter values 4, 2 and 0.
                    boolean saveThisDump = (currentlyRunningProfilerType == ProfilerType.ON_DEMAND && numberOfSamples%2 == 0 && profilerData.isDumpSpaceAvailable());
                    ThreadSamplingServiceV2 sampler = new ThreadSamplingServiceV2(profilerData, numberOfThreads, topNThreads, saveThisDump);
                    Thread samplingThread = WorkerThreadFactory.getInstance().newThread(sampler, "thread-sampler");
                    samplingThread.start();
                    if(numberOfSamples <= 0) {
                        samplingThread.join();
                        break;
                    }
                    boolean pollNextSample = waitBeforeSample(samplingInterval);
                    if(!pollNextSample){
                        break;
                    }
                } catch (InterruptedException ie) {
                    // An interrupt from sleep or join ends the loop through isInterrupted; other
                    // errors are logged and sampling continues.
                    isInterrupted = true;
                } catch (Throwable th) {
                    logger.log(Level.WARN, "Error occurred during thread sampling. Exception: " + th.getMessage());
                }
            }
            // An interrupted session is reset without reporting anything.
            if(isInterrupted){
                resetProfiler();
                logger.info(incomingProfilerType.toString() +" Thread Profiling interrupted. Profiling stopped and reset.");
            }
            else {
                // Stops the transaction profiler before the data is serialized.
                if(executorService != null)
                    executorService.shutdownNow();
                logger.info(incomingProfilerType.toString() +" Thread Profiling has completed.");
                if (!profilerData.isEmpty()) {
                	if(currentlyRunningProfilerType == ProfilerType.ON_DEMAND){
                	    File pTree = null;
                        try {
                        	// The tree file goes to the instance directory and, with every dump,
                        	// is deleted in the finally block whether or not the upload succeeds.
                        	pTree = new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), "profilerData.txt");
                            FileWriter writer = new FileWriter(pTree);
                            profilerData.writeJSONString(writer);
                            writer.close();
                            Map<String, File> allData = new HashMap<>();
                            allData.put("pTree", pTree);
                            int dumpIndex = 1;
                            for(Iterator<File> iterator = profilerData.getSavedDumps().iterator(); iterator.hasNext();){
                            	// Dump files are keyed dump1, dump2 and so on, in the order they
                            	// were saved.
                            	allData.put("dump"+(dumpIndex++), (File)iterator.next());
                            }
                            int retryCount = 0;
                            // A failed attempt waits 30 seconds, including after the third, before
                            // the loop ends; success breaks out at once.
                            while(retryCount < MAX_RETRIES){
                                try{
                                    JavaAgent.getInstance().getAgentService().sendMultipleFilesToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "thread_profiler_v2", allData);
                                    logger.log(Level.INFO, currentlyRunningProfilerType + " Thread profiler data sent to server successfully.");
                                    break;
                                }catch (Throwable th){
                                    logger.warn("Profiler Data communication failed. ", th);
                                    logger.warn("Retrying.. {}/{} after {} seconds", retryCount+1, MAX_RETRIES, RETRY_WAIT_TIME);
                                    try {
										Thread.sleep(RETRY_WAIT_TIME * 1000);
									} catch (InterruptedException ie) {
										// ignoring since doesn't affect execution
									}
                                    retryCount++;
                                }
                            }
                        } catch (Throwable th) {
                            logger.log(Level.WARN, "Unable to send profiler data to server, error occurred. " + th.getMessage(), th);
                        } finally {
                        	if(pTree != null) {
                        		pTree.delete();
                        	}
                            for(File dump : profilerData.getSavedDumps()){
                                dump.delete();
                            }
                            logger.info("Removed all local dumps/files after sending them to our servers.");
                        }
					}
                	else {
                		// Builds the tree that marking reads, without keeping the output.
                		profilerData.writeJSONString(new StringWriter());
                	}
                	logger.debug(incomingProfilerType + " Profiler Total Call count: "+profilerData.getTotalCallCount());
					// Marked methods exist only because writeJSONString ran above; they are handed
					// on for retransformation only on a recognised dispatcher.
					if(JavaAgent.getInstance().agentConfig.isKnownDispatcher){
						Map<String,String> markedForInstrumentation = profilerData.getMarkedClassesForInstrumentation();
						if(!markedForInstrumentation.isEmpty()){
							logger.info("Profiled and marked methods to be (re)transformed: "+markedForInstrumentation);
							InterceptorDefinitionFactory.getInstance().sanitizeInterceptorDefinitions(markedForInstrumentation, false);
						}
					}
					else {
						logger.info("UNKNOWN app server, skipping auto-instrumentation to maintain monitoring integrity.");
					}
                }
                else {
                    logger.info("Profiler data is empty, no transactions happened during sampling. Sampling Interval: "+ samplingInterval + "seconds");
                }
            }
        } catch (Throwable th) {
            logger.log(Level.WARN, "Error occurred in thread profiler task " + incomingProfilerType.toString(), th);
        } finally {
            resetProfiler();
        }
    }

    /**
     * Rounds the interval up to whole minutes and sleeps one minute at a time, returning false if
     * the session was aborted meanwhile; 90 seconds waits 2 minutes. The interrupt from abortTask
     * also breaks the sleep, raising InterruptedException instead.
     */
    private boolean waitBeforeSample(int samplingInterval) throws InterruptedException{
        int minutesToWait = (int) Math.ceil(samplingInterval / 60.0);
        while (minutesToWait > 0) {
            Thread.sleep(1000 * 60);
            if(isInterrupted)
                return false;
            minutesToWait--;
        }
        return true;
    }

    /**
     * Refuses while an on-demand session runs; otherwise aborts through abortTask.
     * getGoAheadSignal calls it on the running instance.
     */
    public boolean stopProfiler(){
        try{
            if(currentlyRunningProfilerType == ProfilerType.ON_DEMAND){
                logger.warn("On-Demand profiling in progress, cannot stop the profiling.");
                return false;
            }
            abortTask();
            return true;
        }catch(Throwable th){
            logger.log(Level.WARN,"Error in stopping thread profiler. Exception: "+th.getMessage(),th);
        }
        return false;
    }

    /**
     * Interrupts the profiling thread, clears the shared slot and deletes saved dumps; it returns
     * true even when no session was active.
     */
    @Override
    public boolean abortTask() {
        try{
            if(isProfilerActive) {
                logger.info(currentlyRunningProfilerType+" profiler is running, force stopping it");
                profilingThread.interrupt();
                isInterrupted = true;
                isProfilerActive = false;
                currentRunningProfiler = null;
                if(executorService != null)
                    executorService.shutdownNow();
                if(profilerData != null) {
                    for(File dump : profilerData.getSavedDumps()){
                        dump.delete();
                    }
                }
                logger.info(currentlyRunningProfilerType+" Thread profiler has been force stopped successfully.");
                currentlyRunningProfilerType = null;
            }
            return true;
        }catch (Throwable th){
            logger.log(Level.WARN,"Unable to force stop thread profiler.",th);
        }
        return false;
    }

    public static boolean isProfilerActive(){
        return isProfilerActive;
    }

    public static ProfilerType getCurrentProfilerType(){
        return currentlyRunningProfilerType;
    }

    /**
     * Clears the shared type and active flag only when they match this instance's type, so a
     * pre-empted scheduled session finishing late leaves a newly started on-demand session marked
     * active.
     */
    private void resetProfiler(){
        if(executorService != null)
            executorService.shutdownNow();
        if(incomingProfilerType == currentlyRunningProfilerType){
            currentlyRunningProfilerType = null;
            isProfilerActive = false;
        }
        currentRunningProfiler = null;
        isInterrupted = false;
        profilingThread = null;
        profilerData = null;
        if(txnProfilerService != null) {
            txnProfilerService.reset();
            txnProfilerService = null;
        }
    }
    
}

/*
 * Periodically collects the finished metric store and pending sequence traces and sends them,
 * context by context, to the server. run gates each call by config and a cycle counter, swaps out
 * the metric store, snapshots traces under the trace store's lock, waits for in-flight
 * transactions, builds instance metrics, and then calls dispatchMetrics before
 * dispatchSequenceTrace. Both passes queue items on each ContextInfo and read them back with
 * getDataToDispatch, so the metric pass empties each queue before traces are added. Failed sends
 * are logged and, when caching is enabled, written to the DataCacher file.
 */
package com.calvodex.apminsight.agent.metrics.data.transport;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.store.DataCacher;
import com.calvodex.apminsight.agent.metrics.store.InstanceMetricConstructor;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.ondemand.OnDemandTasksHandler;
import com.calvodex.apminsight.agent.sequence.SequenceTrace;
import com.calvodex.apminsight.agent.sequence.SequenceTraceStore;
import com.calvodex.apminsight.agent.sequence.process.SequenceProcessor;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.statistics.StatisticsPrinter;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class MetricDataDispatcher implements Runnable {
    
	/**
	 * Time of the last successful metric send. It becomes the first element of every metric
	 * payload and is shared by all contexts.
	 */
	private long lastDispatched = System.currentTimeMillis();
	private JavaAgent agent = null;
	private JavaAgentService agentService = null;


	public MetricDataDispatcher(JavaAgent agent){
		this.agent = agent;
		this.agentService = agent.getAgentService();
	}

	@Override
	public void run() {
		try 
		{
			// Nothing is sent here unless the old format is on and the data exporter is off.
			if(!agent.getAgentConfig().isOldFormatEnabled() || agent.getAgentConfig().isDataExporterEnabled())
			{
				return;
			}
			// Only every Nth call proceeds, where N is the polling interval integer-divided by 60;
			// with an interval of 300, calls 5, 10, 15 and so on dispatch.
			cycleCount++;
			if ( cycleCount % ((agent.getAgentConfig().getAgentPollingInterval())/60) != 0){
				return;
			}

			long startTime = System.currentTimeMillis();
			JavaAgent.logger.log(Level.TRACE,"Metric dispatching started at {} ms",startTime);

			// The store returned here is the one drained and then cleaned in dispatchMetrics.
			MetricStore mstore = MetricStoreController.changeMetricStore();

			SequenceTraceStore seqTraceStore = agentService.getSequenceService().getSequenceTraceStore();
			List tracesList = null;
			// Taking the traces and clearing the profiles inside one lock on the store means no
			// other block synchronized on that store runs between the two steps.
			synchronized(seqTraceStore) {
				tracesList = seqTraceStore.getSequenceTracesToSend();
				SequenceProcessor.clearTransactionTraceProfiles();
			}

			Thread.sleep(DISPATCH_WAIT_TIME);
			InstanceMetricConstructor.construct(mstore); //metrics are constructed only after the wait for running transactions
			StatisticsPrinter.getGlobalPrinter().print(JavaAgent.logger,Level.INFO,agent.getAgentConfig().printAgentStatistics());

			// Because it sits after the modulo check, the reset runs only when call 60 dispatches;
			// with N of 5, the sequence 5 through 60 then restarts from zero.
			if(cycleCount==60) { //resetting the cycle count after 60 cycles
				cycleCount=0;
			}

			dispatchMetrics(mstore);


			dispatchSequenceTrace(tracesList);

			JavaAgent.logger.log(Level.INFO,"Metric dispatching completed. Time consumed: {} ms",System.currentTimeMillis()-startTime);
			// The configuration is refreshed only after a cycle that got this far; an exception
			// earlier in the cycle skips the refresh.
			agent.getAgentConfig().refreshNow();
			JavaAgent.logger.info(OnDemandTasksHandler.getOnDemandTaskStats());
		} catch (Throwable th) {
			JavaAgent.logger.log(Level.WARN,"[MetricDataDispatcher] Exception ",th);
		}

	}

	private void dispatchMetrics(MetricStore mstore) throws IOException {

		// One timestamp is the generation time for every context in this pass, and it becomes
		// lastDispatched after a successful send.
		long metricGeneratedTime =  System.currentTimeMillis();
		List<Metric> metricsToDispatch = mstore.getAllMetrics();
		List<Metric> metricsToDispatchToAllContexts = new ArrayList<>();


		for(Metric metric : metricsToDispatch) {
			try{
				String contextName = metric.getMetricName().getContextName();
				// Metrics tagged with the context name all are not queued on any context; instead
				// they are appended to the batch of each context that is not skipped below.
				if(contextName.equals("all")){
					metricsToDispatchToAllContexts.add(metric);
					continue;
				}
				ContextInfo contextInfo = ContextInfoManager.getInstance().getContextInfoIfPresent(contextName);
				// An unknown context name creates an UNMANAGED context with empty properties, so
				// its metrics are still queued and sent.
				if(contextInfo == null) {
					contextInfo = ContextInfoManager.getInstance().createContextInfoIfNotExists(contextName, null, AgentState.UNMANAGED.toString(), new Properties());
				}
				contextInfo.addContextMetric(metric);
			}catch(Throwable th){
				JavaAgent.logger.warn("Exception while preparing metric dispatch. "+th.getMessage());
			}
		}

		for(ContextInfo contextInfo : ContextInfoManager.getInstance().getAllContexts()) {
			if(!contextInfo.isRegistered()) //Retry registration only when the instance is not registered.
			{
				try{
					JavaAgent.getInstance().getAgentService().connect(contextInfo);
				}catch(Throwable th){
					JavaAgent.logger.warn("'"+contextInfo.getContextName()+"' Context registration failed. Exception: "+th.getMessage());
					// With caching off, a failed registration drains this context's queue and
					// skips it. With caching on, the send is still attempted, and if it fails the
					// batch falls to the caching branch.
					if(!agent.getAgentConfig().isDataCachingEnabled()){
						contextInfo.getDataToDispatch(); //discards the pending data of this context.
						continue;
					}
				}
			}
			List metrics = contextInfo.getDataToDispatch();
			// The shared all-context metrics are added to this context's drained list, so that
			// list must accept additions.
			metrics.addAll(metricsToDispatchToAllContexts);
			Object data = null;
			try {
				if(contextInfo.getInstanceState()== AgentState.MARKED_FOR_DELETE ){
					// Whole minutes since the context was marked for delete; for example,
					// 1,000,000 ms gives 16.
					long minuteDiff = (metricGeneratedTime - contextInfo.agentMarkedForDeleteTime) / (60 * 1000);
					// Worked cases: 15 is odd in the 10–30 band and is skipped, while 16 is sent;
					// 45 is a multiple of 5 and is sent, while 47 is skipped; under 10 minutes
					// every cycle sends. A skipped context has already had its queue drained, so
					// that batch is not sent.
					if((minuteDiff >= 10 && minuteDiff < 30 && (minuteDiff % 2 !=0)) ||
							(minuteDiff >= 30 && minuteDiff < 60 && (minuteDiff % 5 != 0) ) ||
							(minuteDiff >= 60 && minuteDiff < (60 * 6) && (minuteDiff % 15 != 0) ) || //6hrs = 360mins
							(minuteDiff >= (60 * 6) && (minuteDiff % 60 != 0) )) { //1hr = 60mins

						continue; //Sending marked_for_delete status every 2 mins from 10 till 30 mins, every 5 mins till 60 mins, every 15 mins till 6hrs and then hourly.
					}
				}

				// The payload is [previous successful send time, this generation time, metrics].
				data = Arrays.asList(lastDispatched, metricGeneratedTime, metrics);
				if (agent.getAgentConfig().isTestByWritingDataEnabled())
                {
                    try {
                        FileUtil.writeTestData(data, "data");
                    } catch (Exception ex) {
                        JavaAgent.logger.warn("Failed to write metric data to file for testing. Exception: ", ex);
                    }
                }
				agentService.sendDataToServer(contextInfo,"data",data);
				// Updated only after a successful send, so a failure keeps the older time for the
				// next payload.
				lastDispatched = metricGeneratedTime;
				JavaAgent.logger.info(metrics.size() + " metric(s) dispatched for context '"+contextInfo.getContextName()+"'. Context currently enabled:"+contextInfo.isActive());
			}catch(Throwable th){
				JavaAgent.logger.log(Level.WARN,"Metrics dispatch of size {} failed for context \"{}\". Exception: {} Last successful dispatch time: {}",metrics.size(),contextInfo.getContextName(),th.getMessage(),lastDispatched);
				// A failed batch goes to the cache file only with caching enabled, a non-empty
				// batch, and an exception whose simple class name is not ParsingException; in
				// every other case it is not kept.
				if(agent.getAgentConfig().isDataCachingEnabled() && metrics.size()>0 && !(th.getClass().getSimpleName().equals("ParsingException"))) { //No I18N
					DataCacher.getInstance().writeDatatoFile(contextInfo,"data",data,null);
				}
			}
		}
		// Runs after every context has been tried, whether or not its send succeeded.
		mstore.cleanMetricStore();
	}

	private void dispatchSequenceTrace(List traceList) throws IOException {
		for(Object object: traceList) {
			// Traces whose context is not already known are dropped here, unlike metrics, which
			// create a context.
			ContextInfo contextInfo = ContextInfoManager.getInstance().getContextInfoIfPresent(((SequenceTrace)object).getContextName());
			if(contextInfo != null) {
				contextInfo.addContextMetric(object);
			}
		}

		for (ContextInfo contextInfo : ContextInfoManager.getInstance().getAllContexts()){
			// Reads back each context's queue, which now holds the traces added above; an empty
			// queue sends nothing.
			traceList = contextInfo.getDataToDispatch();
			if(traceList.size()>0)
			{
				try{
					long currentTime = System.currentTimeMillis();
					// Trace payloads use the current time for both timestamps rather than
					// lastDispatched, which this method never updates.
					traceList = Arrays.asList(currentTime, currentTime, traceList);
					if (agent.getAgentConfig().isTestByWritingDataEnabled())
                    {
                        try {
                            FileUtil.writeTestData(traceList, "trace");
                        } catch (Exception ex) {
                            JavaAgent.logger.warn("Failed to write transaction trace data to file for testing. Exception: ", ex);
                        }
                    }
					agentService.sendDataToServer(contextInfo, "trace",  traceList);
				}catch(Throwable th){
					JavaAgent.logger.log(Level.WARN,"The transaction trace of size {} failed for context \"{}\". Exception: {} Last successful dispatch time: {}",traceList.size(),contextInfo.getContextName(),th.getMessage(),lastDispatched);
					if(agent.getAgentConfig().isDataCachingEnabled() && traceList.size()>0 && !(th.getClass().getSimpleName().equals("ParsingException"))) { //No I18N
						DataCacher.getInstance().writeDatatoFile(contextInfo,"trace",traceList,null);
					}
				}
			}
		}

	}
    
    
    /**
     * Milliseconds that run waits between taking the store and constructing instance metrics,
     * which is 5 seconds.
     */
    public static final long DISPATCH_WAIT_TIME = 5 * 1000L;

	/**
	 * Static, so the cycle count is shared by every dispatcher instance and persists across runs.
	 */
	private static byte cycleCount = 0;
}

/*
 * Holds one snapshot of JVM and thread figures and serialises it as JSON for the metric payload.
 * recordData fills it from a VirtualMachineMetric and a ThreadMetric. The memory-pool,
 * garbage-collector and deadlocked-thread maps are taken by reference from those objects, while
 * the meta and raw lists are owned here and refilled in a fixed order. writeJSONString and
 * toString both render the same nested list built by getDataInList.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.api.CustomMetric;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JvmMetric implements MetricData{    
		
    private HashMap<String,List> memoryPool   				  = new HashMap<String,List>(); 
	private HashMap<String,List> garbageCollector 			  = new HashMap<String,List>();
	/**
	 * Insertion-ordered at first, but recordData replaces it with the ThreadMetric's map, so its
	 * ordering is whatever that map keeps.
	 */
	private HashMap<Long,List>   deadlockedThreads  		  = new LinkedHashMap<Long,List>();
	private List<Object> metaData							  = new ArrayList<Object>();
	private List<Object> rawData 							  = new ArrayList<Object>();
		
	public void recordData(VirtualMachineMetric vmMetric,ThreadMetric threadMetric)
	{
		// This runs before the fields are reassigned, so it clears the maps still referenced from
		// the previous call as well as the two owned lists.
		reset();
		memoryPool   		 = vmMetric.memoryUsage;
		garbageCollector     = vmMetric.garbageCollector;
		deadlockedThreads    = threadMetric.deadlockedThreads;
		// Positions are the schema: meta is [uptime, processors, total loaded classes, total
		// started threads], and raw follows the thirteen-item order below.
		metaData.addAll(Arrays.asList(vmMetric.vmUpTime,vmMetric.availProcessors,vmMetric.totalLoadedClassCount,threadMetric.totalStartedCount));
		rawData.addAll(Arrays.asList(vmMetric.totalMemory,vmMetric.freeMemory,vmMetric.loadedClassCount,vmMetric.unloadedClassCount,vmMetric.jitCompilationTime,
				threadMetric.cpuUtil,threadMetric.liveCount,threadMetric.daemonCount,threadMetric.peakCount,threadMetric.sleepCount,
				threadMetric.totalCpuTime,threadMetric.totalUserTime,threadMetric.blockedThreadsCount));
		// The blocked-thread count is also fed to CustomMetric, once as an increment and once as
		// an average.
		CustomMetric.increment("Blocked-Threads-Count" , threadMetric.blockedThreadsCount);
        CustomMetric.average("Blocked-Threads-Count-Avg" , threadMetric.blockedThreadsCount);
		
	}
	
	public void reset()
	{
		memoryPool.clear();
		garbageCollector.clear();
		deadlockedThreads.clear();
		metaData.clear();
		rawData.clear();
	}
	
    @Override
    public void writeJSONString(Writer out) throws IOException 
    {
    	JSONArray.writeJSONString(getDataInList(), out);
    }
	
    private List getDataInList()
    {
      	// Output shape is [[{meta, raw, mp, gc, dt}]], a one-element list wrapping a one-element
      	// list that wraps the key-ordered map.
      	List<Object> data = new ArrayList<Object>(1);
    	Map<String,Object> mapData = new LinkedHashMap<String,Object>();
    	mapData.put("meta",metaData);
    	mapData.put("raw",rawData); 
    	mapData.put("mp",memoryPool);
    	mapData.put("gc",garbageCollector);
    	mapData.put("dt",deadlockedThreads);
    	data.add(Arrays.asList(mapData));
    	return data;
    }

	@Override
    public String toString() {
        return JavaAgentUtil.listToString(getDataInList());
    }
}

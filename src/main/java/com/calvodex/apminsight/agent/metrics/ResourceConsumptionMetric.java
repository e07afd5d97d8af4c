/*
 * Keeps running totals of thread CPU time in milliseconds and allocated memory in bytes, added
 * either from raw values or by merging another instance's totals.
 */
package com.calvodex.apminsight.agent.metrics;

import java.util.Map;

public class ResourceConsumptionMetric extends LogCountMetric{
	private long threadCpuTimeInMillis=0;
	private long threadMemoryInBytes=0;

	public void recordResourceData(long threadCpuTimeInMillis,long threadMemoryInBytes){
		this.threadCpuTimeInMillis += threadCpuTimeInMillis;
		this.threadMemoryInBytes += threadMemoryInBytes;
	}

	public void recordResourceData(ResourceConsumptionMetric metricdata){
		this.threadCpuTimeInMillis += metricdata.threadCpuTimeInMillis;
		this.threadMemoryInBytes += metricdata.threadMemoryInBytes;
	}
	
	/**
	 * Only cputime and memalloc are written into the sack; the inherited log and exception data
	 * are not added here.
	 */
	protected Map<String, Object> getResourceConsumptionDataInMap(Map<String, Object> sack) {
		sack.put("cputime", threadCpuTimeInMillis);
		sack.put("memalloc", threadMemoryInBytes);
		return sack;
	}
}

/*
 * Accumulates response-time statistics (sum, minimum, maximum, count) plus error totals, supports
 * merging instances, and serialises them as a five-number list.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ResponseTimeMetric implements MetricData{
	protected String contextName="";
	protected long responseTime=0;
	/**
	 * Starts at Long.MAX_VALUE so the first recorded time becomes the minimum; getDataInList
	 * reports 0 while it is still untouched.
	 */
	protected long minRT=Long.MAX_VALUE;
	protected long maxRT=0;
	protected long count;
	public AtomicInteger actualCount=new AtomicInteger(0);

	protected long errorCount;
	protected long error_rt =0;


	public void recordData(long responseTime){
		// Negative times are counted but left out of sum, min and max: recording 5 then -1 gives
		// sum 5, min 5, max 5, count 2.
		if(responseTime > -1) {
			minRT=Math.min(responseTime, minRT);
			maxRT=Math.max(responseTime, maxRT);
			this.responseTime+=responseTime;
		}
		count++;
	}

	public void recordData(int responseTime){
		recordData((long)responseTime);
	}

	/**
	 * Errors go to their own counters only; count, sum, min and max are left untouched.
	 */
	public void recordErroneousData(int responseTime) {
		this.error_rt +=responseTime;
		errorCount++;
	}

	public void recordData(ResponseTimeMetric rtMetric) {
		responseTime+=rtMetric.responseTime;
		count+=rtMetric.count;
		errorCount+=rtMetric.errorCount;
		error_rt +=rtMetric.error_rt;
		minRT=Math.min(minRT,rtMetric.minRT);
		maxRT=Math.max(maxRT,rtMetric.maxRT);
	}

	public void setContextName(String contextName){
		this.contextName=contextName;
	}
	public String getContextName() {
		return contextName;
	}

	protected List getDataInList(){
		// Order is [total time, min, max, count, errorCount]; error_rt and the context name are
		// not part of the output.
		return Arrays.asList(responseTime,minRT == Long.MAX_VALUE ? 0 : minRT,maxRT,count,errorCount);
	}
	
	@Override
	public void writeJSONString(Writer out) throws IOException{
		JSONArray.writeJSONString(getDataInList(), out);
	}

	@Override
	public String toString(){
		return JavaAgentUtil.listToString(getDataInList());
	}
}

/*
 * Extends the inherited exception counters with separate fatal and warning log counts, which can
 * be merged from another instance and reported together as one map.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;

import java.util.Map;

public class LogCountMetric extends ExceptionMetric 
{
	private int fatalLogCount   			  = 0;
	private int warningLogCount 			  = 0;
	
	public void recordLogCountData(boolean isFatal,ErrorThrowable throwable)
	{
		// Each call bumps exactly one counter and still records the throwable with the inherited
		// exception data.
		if(isFatal)			
			fatalLogCount++;
		else
			warningLogCount++;

		recordExceptionData(throwable);
	}
	
	public void recordLogCountData(LogCountMetric logCountMetric)
	{
		this.fatalLogCount += logCountMetric.fatalLogCount;
		this.warningLogCount += logCountMetric.warningLogCount;
		recordExceptionData(logCountMetric);
	}
	
	public Map<String,Object> getLogCountDataInMap(Map<String, Object> sack)
	{
		// The inherited exception map is extended in place with warning and fatal, then stored
		// under logmetric in the caller's sack, which is also returned.
		Map<String, Integer> metricData = getExceptionMetricDataInMap();
		metricData.put("warning", warningLogCount);
		metricData.put("fatal", fatalLogCount);
		sack.put("logmetric", metricData); // metric name - logmetric
		return sack;
		
	}

	
}

/*
 * Root tracker for background (non-web) work: it names its sequence after the intercepted class
 * and method, files it under the background namespace, and records its own duration in a
 * response-time metric. Naming must run before metric generation, because assignSequenceName is
 * where this class turns hasMetric on.
 */
package com.calvodex.apminsight.agent.trackers.background;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;

public class BackgroundSeqRootTracker extends AbstractRootTracker {

	public BackgroundSeqRootTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args){
		super(pointcutProperties, thiz, args);
	}

	@Override
	public SequenceType getSequenceType(){
		return SequenceType.BACKGROUND;
	}


	@Override
	protected String assignSequenceName(){
		String interceptedClzName = pointcutProperties.getInterceptedClassName();
		try {
			// Keeps only the part after the last '/', so class "com/acme/Job" with method "run"
			// gives "Job.run"; with no '/', lastIndexOf returns -1 and the whole class name is
			// kept. If building the name throws, the bare class name is used.
			seqName = interceptedClzName.substring(interceptedClzName.lastIndexOf('/')+1)+'.'+pointcutProperties.getInterceptedMethodName();
		}catch (Exception e){
			seqName = interceptedClzName;
		}
		hasMetric = true;
		return seqName;
	}
	
	@Override
	public String getSequenceNameSpace() {
		return getSequenceType().getSequenceNamespacePrefix() + getSequenceName();
	}
	
	@Override
	public boolean generateMetric(SequenceHeader seqHeader, int childTrackersDuration,MetricData metricData) {
		if(hasMetric) {
			// Failed calls and error-marked transactions go to the erroneous bucket. metricData
			// must be a ResponseTimeMetric because it is cast. The return value tells the caller
			// whether anything was recorded.
			if(!this.isErroneous() && !this.isErrorTxn()) {
				((ResponseTimeMetric) metricData).recordData(getDuration());
			}
			else {
				((ResponseTimeMetric) metricData).recordErroneousData(this.getDuration());
			}
		}
		return hasMetric;
	}

	@Override
	public boolean isMetricHolded() {
		return hasMetric;
	}  

	@Override
	public String getContextPath() {
		return "";
	}
}

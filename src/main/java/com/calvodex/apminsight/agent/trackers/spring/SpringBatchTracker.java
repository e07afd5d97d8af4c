/*
 * Background root tracker for Spring Batch. For an intercepted run it reads the job name from
 * args[0].getName(). For execute on a class whose name ends with "Step", it reads the step name
 * from the intercepted object. A job name makes the sequence name job name plus method, such as
 * "importJob.run". A step name forms the tracker signature. Each falls back to the parent's
 * behaviour when missing.
 */
package com.calvodex.apminsight.agent.trackers.spring;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Method;

public class SpringBatchTracker extends BackgroundSeqRootTracker {
    private String jobName;
    private String stepName;

    public SpringBatchTracker(PointcutProperties pointcut, Object thisObj, Object[] args) {
        super(pointcut, thisObj, args);
        if(pointcut.getInterceptedMethodName().equals("run")) {
            try {
                Method method = args[0].getClass().getMethod("getName");
                // A null name throws on toString; the catch logs it and jobName stays null.
                jobName = method.invoke(args[0]).toString();
            } catch (Exception e) {
                JavaAgent.logger.warn("[SpringBatch] Exception occured while getting jobName. " + e.getMessage());
            }
        }
        if(pointcut.getInterceptedMethodName().equals("execute") && pointcut.getInterceptedClassName().endsWith("Step")) {
            try {
                Method getNameMethod = thisObj.getClass().getMethod("getName");
                getNameMethod.setAccessible(true);
                stepName = getNameMethod.invoke(thisObj).toString();
            } catch (Exception e) {
                JavaAgent.logger.warn("Unable to extract getName method from "+pointcut.getInterceptedClassName()+" : "+e.getMessage());
            }
        }

    }

    protected String assignSequenceName(){
        if(!StringUtils.isEmptyString(jobName)) {
            this.seqName = jobName + "."+ this.pointcutProperties.getInterceptedMethodName();
        }else{
            this.seqName = super.assignSequenceName();
        }
        hasMetric = true;
        return this.seqName;
    }

    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        // Parent metrics are recorded first, then this component's time excluding children;
        // hasMetric was set true in assignSequenceName.
        super.generateMetric(seqHeader, childDuration, metricData);
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous());
        return hasMetric;
    }

    public String getTrackerSignature() {
        String signature = "";
        if(!StringUtils.isEmptyString(stepName)){
            // Step "load" with method "execute" gives "load.execute()".
            signature = stepName+'.'+pointcutProperties.getInterceptedMethodName()+"(" + ")";
        }else{
            signature = super.getTrackerSignature();
        }
        // Appends the exception's simple class name, giving for example "load.execute() Error:
        // IllegalStateException".
        if (isErroneous()) {
            signature += " Error: ";
            signature += error.getClass().getSimpleName();
        }
        return signature;
    }
}

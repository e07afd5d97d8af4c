/*
 * Tracks one Quartz job run as the root of a background sequence and names it after the job's
 * group and name, taken from the job's execution context. When run is intercepted, the constructor
 * reads that context from the intercepted object's private "jec" field; when execute is
 * intercepted, it takes the first argument. The context's jobDetail is then read reflectively for
 * the name and group. If no name is found, the sequence name and the signature fall back to the
 * parent class.
 */
package com.calvodex.apminsight.agent.trackers.quartz;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class QuartzJobTracker extends BackgroundSeqRootTracker {

    /**
     * Holds "group.name", or just the name when the group is empty; it stays null when nothing can
     * be read.
     */
    private String jobName;

    public QuartzJobTracker(PointcutProperties pointcut, Object thisObj, Object[] args) {
        super(pointcut, null, null);
        Object jobExecContext = null;
        Field f = null;
        Method m = null;
        // For any other intercepted method name, the context stays null and only a warning is
        // logged below.
        if(pointcut.getInterceptedMethodName().equals("run")) {
            try {
                // getDeclaredField looks only at the exact runtime class, not its superclasses.
                f = thisObj.getClass().getDeclaredField("jec");
                f.setAccessible(true);
                jobExecContext = f.get(thisObj);
            } catch (Throwable th) {
                JavaAgent.logger.warn("[QuartzJobTracker] Exception occured while getting jobExecContext. " + th.getMessage());
            }
        } else if (pointcut.getInterceptedMethodName().equals("execute") && args != null && args.length > 0) {
            jobExecContext = args[0];
        }
        try {
            if(jobExecContext != null) {
                f = jobExecContext.getClass().getDeclaredField("jobDetail");//no i18n
                f.setAccessible(true);
                Object jobDetail = f.get(jobExecContext);
                m = jobDetail.getClass().getMethod("getName");//no i18n
                m.setAccessible(true);
                this.jobName = m.invoke(jobDetail).toString();
                m = jobDetail.getClass().getMethod("getGroup");//no i18n
                m.setAccessible(true);
                String jobGroup = m.invoke(jobDetail).toString();
                // Group "reports" and name "daily" give "reports.daily". If getGroup throws,
                // jobName is already set and keeps just "daily".
                jobName = !StringUtils.isEmptyString(jobGroup) ? jobGroup + '.' + jobName : jobName;
            } else {
                JavaAgent.logger.warn("[QuartzJobTracker] jobExecContext is null, cannot get jobName and jobGroup");
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[QuartzJobTracker] Exception occured while getting jobName. " + th.getMessage());
        }
    }

    @Override
    protected String assignSequenceName() {
        if (!StringUtils.isEmptyString(jobName)) {
            // For example "reports.daily.execute".
            seqName = this.jobName + "." + pointcutProperties.getInterceptedMethodName();//no i18n
        } else {
            seqName = super.assignSequenceName();
        }
        hasMetric = true;
        return seqName;
    }

    /**
     * The parent records its metrics first; this then adds the component's exclusive time,
     * duration minus childDuration, and returns hasMetric rather than the parent's result.
     */
    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        super.generateMetric(seqHeader, childDuration, metricData);
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous());
        return hasMetric;
    }

    @Override
    public String getTrackerSignature() {
        String signature = "";//no i18n
        if(!StringUtils.isEmptyString(jobName)) {
                // For example "reports.daily.execute()"; an erroneous run then has " Error: " and
                // the error's simple class name added to it.
                signature = jobName + '.' + pointcutProperties.getInterceptedMethodName() + "(" + ")";//no i18n
        } else {
            signature = super.getTrackerSignature();
        }
        if (isErroneous()) {
            signature += " Error: ";//no i18n
            signature += error.getClass().getSimpleName();
        }
        return signature;
    }
    
}

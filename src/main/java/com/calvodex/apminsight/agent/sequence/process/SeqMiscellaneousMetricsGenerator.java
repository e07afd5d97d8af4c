/*
 * Turns a finished sequence's CPU time, allocated memory and error records into metric data and
 * transaction trace profile fields. One metric data object is cast to both
 * ResourceConsumptionMetric and LogCountMetric, so the caller must pass an object that is both.
 * Any failure, including a failed cast, is caught and logged as a warning. If the resource step
 * throws, the exception step is skipped for that sequence.
 */
package com.calvodex.apminsight.agent.sequence.process;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metrics.LogCountMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.ResourceConsumptionMetric;
import com.calvodex.apminsight.agent.sequence.SequenceBag;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.TransactionTraceProfile;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.FatalLogRecord;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.concurrent.TimeUnit;

public class SeqMiscellaneousMetricsGenerator {

    public static void produceMetrics(SequenceHeader sequenceHeader, TransactionTraceProfile txnTraceProfile ,MetricData metricData) {      
        try {
            generateResourceConsumptionMetric(sequenceHeader.getSeqCpuTimeInNanoSec(),sequenceHeader.getSeqMemoryAllocInBytes(), (ResourceConsumptionMetric) metricData);
            generateExceptionMetric(txnTraceProfile, sequenceHeader.getErrorRecords(), (LogCountMetric) metricData);
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[SeqMiscellaneousMetricsGenerator]", th);
        }
    }
    
    private static void generateResourceConsumptionMetric(long  threadCpuTimeInNanoSec, long memoryAllocated,  ResourceConsumptionMetric resourceMetricData) 
    { 
     // The CPU time is converted from nanoseconds to milliseconds by truncation, so 2,500,000 ns
     // is recorded as 2 ms.
     resourceMetricData.recordResourceData(TimeUnit.NANOSECONDS.toMillis(threadCpuTimeInNanoSec), memoryAllocated);
    }

    private static void generateExceptionMetric( TransactionTraceProfile txnTraceProfile,SequenceBag<ErrorRecord> errorRecords, LogCountMetric logCountMetricData) {
        // A sequence with no error records leaves the profile's exception count and names
        // untouched.
        if (errorRecords == null) {
            return;
        }
        // The count covers every record, fatal log records included.
        txnTraceProfile.setExceptionCount(errorRecords.size());        
        for(ErrorRecord errorRecord : errorRecords){            
            // The fatal flag is true only for FatalLogRecord entries.
            logCountMetricData.recordLogCountData((errorRecord instanceof FatalLogRecord), errorRecord.getThrowable());
            txnTraceProfile.addExceptionName(errorRecord.getThrowable().getThrowableClass());
        } 
    } 
  
}

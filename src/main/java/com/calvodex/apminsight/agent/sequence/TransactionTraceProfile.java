/*
 * Accumulates per-transaction stats: SQL time and external calls add up, exception names collect
 * in a set. isHighProfile compares this profile with another. It copies over the first stat, in a
 * fixed priority order, where the other profile is higher, and records the matching trace reason.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.metric.TraceReason;

import java.util.HashSet;
import java.util.Set;

public class TransactionTraceProfile {

    private int duration = 0;
    private int sqlTime = 0;
    private int exceptionCount = 0;
    private int externalCallCount = 0;
    private Set<String> exceptionNameSet = new HashSet<>();
    private int traceReason = 0;
    private boolean isDistributedTrace = false;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSqlTime() {
        return sqlTime;
    }

    /**
     * Adds to the running total rather than replacing it.
     */
    public void addSQLTime(int sqlTime) {
        this.sqlTime += sqlTime;
    }

    public int getExceptionCount() {
        return exceptionCount;
    }

    public void setExceptionCount(int exceptionCount) {
        this.exceptionCount = exceptionCount;
    }

    public int getExternalCallCount() {
        return externalCallCount;
    }

    /**
     * Counts one external call per call of this method.
     */
    public void incrementExtCallCount() {
        this.externalCallCount++;
    }

    public Set<String> getExceptionNameSet() {
        return exceptionNameSet;
    }

    public void addExceptionName(String exceptionName) {
        exceptionNameSet.add(exceptionName);
    }

    public void setIsDistributedTrace(boolean b){
        isDistributedTrace = b;
    }

    public boolean isDistributedTrace(){
        return isDistributedTrace;
    }

    public int getTraceReason() {
        return traceReason;
    }

    public void setTraceReason(int traceReason) {
        this.traceReason = traceReason;
    }

    /**
     * Compares this TransactionTraceProfile against the given one, taking over the
     * first stat in which the given profile is higher and setting the matching trace reason.
     *
     * @param txnTraceProfile profile to compare against
     * @return true when a stat was taken over or this profile is a distributed trace, false otherwise
     */
    public boolean isHighProfile(TransactionTraceProfile txnTraceProfile) {
        // The checks stop at the first match, so only one stat is taken over per call. Example: if
        // the other profile has both higher SQL time and higher duration, only the SQL time is
        // copied. New exception names rank highest and are merged into this set: {A} with {A, B}
        // becomes {A, B}.
        if (!this.exceptionNameSet.containsAll(txnTraceProfile.exceptionNameSet)) {
            this.exceptionNameSet.addAll(txnTraceProfile.exceptionNameSet);
            this.traceReason = TraceReason.NEW_EXCEPTION.getValue();
            return true; //if new exception occurs, then it is high profile txn
        }

        if (this.exceptionCount < txnTraceProfile.exceptionCount) {
            this.exceptionCount = txnTraceProfile.exceptionCount;
            this.traceReason = TraceReason.POINTCUT_EXPERIENCED_EXCEPTION.getValue();
            return true;
        }

        // This checks this profile's own flag, not the argument's. When it is set, SQL time,
        // external calls and duration are never compared.
        if (this.isDistributedTrace) {
            this.traceReason = TraceReason.DISTRIBUTED_TRACE_PRESENT.getValue();
            return true;
        }

        if (this.sqlTime < txnTraceProfile.sqlTime) {
            this.sqlTime = txnTraceProfile.sqlTime;
            this.traceReason = TraceReason.SQL_EXECUTION_DELAYED.getValue();
            return true;
        }

        if (this.externalCallCount < txnTraceProfile.externalCallCount) {
            this.externalCallCount = txnTraceProfile.externalCallCount;
            this.traceReason = TraceReason.HIGH_EXT_COMPONENT_THROUGHPUT.getValue();
            return true;
        }

        // Duration is the last check, so it decides only when every earlier stat ties or is lower.
        if (this.duration < txnTraceProfile.duration) {
            this.duration = txnTraceProfile.duration;
            this.traceReason = TraceReason.SEQUENCE_HIGH_RESPONSETIME.getValue();
            return true;
        }

        return false;
    }

}

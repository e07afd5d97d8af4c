/*
 * Lists trace reasons with distinct power-of-two codes, so several reasons can be OR-ed into one
 * int and each tested by its bit.
 */
package com.calvodex.apminsight.agent.metric;

public enum TraceReason
{
	SEQUENCE_HIGH_RESPONSETIME(1),
	HIGH_EXT_COMPONENT_THROUGHPUT(2),
	SQL_EXECUTION_DELAYED(4),
	DISTRIBUTED_TRACE_PRESENT(8),
    POINTCUT_EXPERIENCED_EXCEPTION(16),
    NEW_EXCEPTION(32),
	SYNTHETIC_MONITORING_TRACE(64);
	
	int value;
	
	TraceReason(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
}

package com.calvodex.apminsight.agent.response;

/**
 * Response types a {@link ResponseCode} carries: a severe code stops or limits monitoring, a
 * message code only informs.
 */
public interface ResponseCodeConstants
{
	Integer RESPONSE_SEVERE = 1;
	Integer RESPONSE_MESSAGE = 2;
}

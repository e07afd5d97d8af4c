/*
 * Enumerates the responses the agent can receive, each pairing a numeric code with a readable
 * message and a severity type taken from the implemented constants interface. Callers read the
 * three parts through the getters, while toString yields only the number.
 */
package com.calvodex.apminsight.agent.response;

public enum ResponseCode implements ResponseCodeConstants
{    
	/**
	 * The codes fall into groups: 100 for instance registration, 700 to 704 for license
	 * evaluation, and 900 to 921 for instructions about the agent's state or configuration.
	 */
	INSTANCE_ADD_FAILED_ADMINSERVER(100,"Instance cannot be added in Admin Server. Point agent to a Managed Server",RESPONSE_SEVERE),
	LICENSE_OK(700,"License check successfully completed.",RESPONSE_MESSAGE),
	LICENSE_EXPIRED(701,"License expired. Kindly update license!",RESPONSE_SEVERE),
	LICENSE_INSTANCES_EXCEEDED(702,"Number of instances supported for this license exceeds the limit.",RESPONSE_SEVERE),
	INSTANCE_ADD_FAILED(703,"Internal server error occured while evaluating license. Try to connect after sometime.",RESPONSE_MESSAGE),
	INSUFFICIENT_CREDITS(704,"Insufficient credits in user account!",RESPONSE_SEVERE),
	DELETE_AGENT(900, "Delete the agent.",RESPONSE_MESSAGE),		
	INVALID_AGENT(901, "Invalid agent.",RESPONSE_MESSAGE),
	UNMANAGE_AGENT(910, "Unmanage the agent.",RESPONSE_MESSAGE),
	MANAGE_AGENT(911, "Manage the agent.",RESPONSE_MESSAGE),
	MAINTENANCE_MODE(912, "Application under Maintenance.",RESPONSE_MESSAGE),
	AGENT_COFIG_UPDATED(920, "Agent config updated.",RESPONSE_MESSAGE),
	NEW_LICENSE_KEY(921, "New License key",RESPONSE_MESSAGE);
	
	
	
	
	private final Integer responseCodeInt;
	private final String responseMessage;
	private final Integer responseType;
	
	ResponseCode(Integer responseCode, String responseMessage, Integer responseType)
	{
		this.responseCodeInt = responseCode;
		this.responseMessage =responseMessage;		
		this.responseType = responseType;
	}

	public Integer getResponseCode() 
	{
		return responseCodeInt;
	}
	
	public String getResponseMessage()
	{
		return responseMessage;
	}

	public Integer getResponseCodeType() 
	{
		return responseType;
	}	
	
	/**
	 * Prints only the numeric code, so LICENSE_EXPIRED renders as "701" rather than its constant
	 * name, and the message never appears.
	 */
	@Override
	public String toString()
	{
		return this.getResponseCode().toString();
	}
}

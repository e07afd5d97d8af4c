/*
 * Holds one RUM snippet string per instance, and lets static callers fetch the snippet held by the
 * ApplicationConfig that SequenceSpace.SEQUENCE_BOOK currently supplies.
 */
package com.calvodex.apminsight.agent.rum;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.ApplicationConfig;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;

public final class RumApi
{
	/**
	 * Starts empty, so reads before any update return an empty string rather than null.
	 */
	private String rumSnippet="";	
	
	public void setRUMSnippet(String str)
	{
		rumSnippet=str;
		JavaAgent.logger.info("RUM Snippet updated with length "+rumSnippet.length());
		JavaAgent.logger.debug("Updated RUM Snippet : "+rumSnippet);
	}
	
	public String getRUMSnippet()
	{
		return rumSnippet;
	}
	
	public static String getRUMSnippet_toInject()
	{
		ApplicationConfig appConfig = SequenceSpace.SEQUENCE_BOOK.get().getConfig();
		return appConfig.getRumApi().getRUMSnippet();
	}
}

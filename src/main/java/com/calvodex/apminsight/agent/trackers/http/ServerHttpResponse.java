/*
 * Server-neutral view of an HTTP response. getFilteredHeaders applies the web sequence config of a
 * given context to the result of getAllHeaders.
 */
package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.WebSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public interface ServerHttpResponse {

    int getResponseStatus() throws Exception;

    long getBytesWritten() throws Exception;

    void addHeader(String key, String value) throws Exception;

    String getHeader(String key) throws Exception;
    
    boolean containsHeader(String key) throws Exception;
    
	Map<String, List<String>> getAllHeaders() throws Exception;
	
	/**
	 * Returns null when capture is disabled, when no header survives the filter, or when anything
	 * fails. A header is dropped only if its whole name matches the exclude pattern:
	 * "(?i)set-cookie" drops Set-Cookie but keeps Content-Type.
	 */
	default Map<String, List<String>> getFilteredHeaders(String httpContext) {
		WebSequenceConfig config = ContextInfoManager.getInstance().getContextInfoOrDefault(httpContext).getConfig()
				.getWebSeqConfig();
		if (!config.isCaptureHttpHeadersEnabled()) {
			return null;
		}
		try {
			Pattern excludePattern = config.getExcludeHttpHeadersPattern();
			Map<String, List<String>> allHeaders = getAllHeaders();
			Map<String, List<String>> filteredHeaders = new HashMap<>();
			String headerName;
			for (Map.Entry<String, List<String>> headerEntry : allHeaders.entrySet()) {
				headerName = headerEntry.getKey();
				if (!excludePattern.matcher(headerName).matches()) {
					filteredHeaders.put(headerName, headerEntry.getValue());
				}
			}
			
			return filteredHeaders.isEmpty() ? null : filteredHeaders;
		} catch (Exception e) {
			JavaAgent.logger.log(Level.WARN, "Couldn't extract HTTP response headers: " + e.getMessage());
			return null;
		}
	}
}

/*
 * Static helpers for the HTTP client trackers: strip a URL's query, read instance_id from
 * tracing-data JSON, and derive a host:port server address.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONValue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class HttpClientTrackerUtil {

    /**
     * Removes query string from url
     * @param httpUrl
     * @return url without query
     */
    public static String obfuscateURL(String httpUrl) {

        if(httpUrl != null)
        {
            int indexOfQueryString = httpUrl.indexOf('?');
            if(indexOfQueryString != -1)
            {
                httpUrl = httpUrl.substring(0, indexOfQueryString);
            }
        }

        return httpUrl;
    }

    public static String extractInstanceIdFromDtData(String dtData) {
        String instanceID = null;
        if(dtData != null) {
            try {
                // A JSON object string yields its instance_id value. Unparsable text or non-object
                // JSON fails inside the try, is logged, and gives null.
                Map data = (Map) JSONValue.parse(dtData);
                instanceID = (String) data.get("instance_id");
            } catch (Exception e) {
                JavaAgent.logger.warn("[HttpClientTrackerUtil] Unable to fetch instance id from DTdata={} Exception:{} ", dtData, e.getMessage());
            }
        }

        return instanceID;
    }

    public static String extractServerAddress(String httpUrl) {
        String address = null;
        URL url = null;

        // Runs only for a non-null URL and when the agent config allows host details for external
        // calls; otherwise null.
        if(httpUrl != null && JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            try {
                try{
                    url = new URL(httpUrl);
                } catch(MalformedURLException e) {
                    httpUrl = "http://" + httpUrl;
                    url = new URL(httpUrl);
                }

                // A missing port takes the scheme's default, such as 80 for http or 443 for https,
                // before the address is standardized.
                address = url.getHost() + ":" + (url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
                address = InetAddressUtil.standardizeServerAddress(address);
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN, "[HttpClientTrackerUtil] Unable to extract server address from URL: " + httpUrl + " Exception: " + th.getMessage());
                address = null;
            }
        }

        return address;
    }
}

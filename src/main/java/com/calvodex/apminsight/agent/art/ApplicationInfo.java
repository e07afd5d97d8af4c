/*
 * Holds an application's identity (type fixed to "JAVA", name and instance id) and serializes it
 * as a flat JSON object. The name falls back to the agent's configured application name when none
 * is given.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class ApplicationInfo implements JSONStreamAware, ARTConstants{
    private Map<String, String> application_info;

    /**
     * Static counter shared across all instances. It is incremented once per construction and is
     * read only for the log line.
     */
    private static int count=0;

    public ApplicationInfo(String appName, String instanceId) {
        application_info = new HashMap<>();
        application_info.put(APPLICATION_TYPE, "JAVA");
        // When appName is null or empty, the name comes from the running JavaAgent's configuration
        // instead.
        application_info.put(APPLICATION_NAME, StringUtils.isEmptyString(appName) ? JavaAgent.getInstance().agentConfig.getApplicationName() : appName);
        application_info.put(INSTANCE_ID, instanceId);
        JavaAgent.logger.info("AppInfo created. Count: {}", ++count);
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(application_info, out);
    }
}

/*
 * Maps key-transaction name patterns to their own ApplicationConfig, so a sequence whose name
 * matches one of those patterns can be given that config. initialize must run first; before that,
 * every lookup returns null.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class KeyTransactionUtil implements AgentServiceConstants {

    /**
     * Keys are regexes built from the configured names; a configuration object is shared by all
     * names listed in the same entry.
     */
    private static Map<String, ApplicationConfig> keyTransactionsConfig;

    /**
     * Each call replaces the whole map. A failing entry is logged and skipped, but names it
     * already added before the failure stay in the map.
     */
    public static void initialize(List<Map> keyTxnConfigs) {
        keyTransactionsConfig = new ConcurrentHashMap<>();
        for (Map txnConfig : keyTxnConfigs) {
            try {
                ApplicationConfig config = new ApplicationConfig((Map) txnConfig.get("config_info"));
                for (String txnName : (List<String>) txnConfig.get("transactions")) {
                    txnName = Pattern.quote(txnName).replace("*", "\\E.*\\Q");    //convert the url with wild-card to regex
                    keyTransactionsConfig.put(txnName, config);
                }
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN, "Error occurred in key transaction initialization. Message: " + th.getMessage());
            }
        }
        JavaAgent.logger.info("Key transactions configuration initialized.");
    }

    public static boolean isKeyTransaction(String sequenceName) {
        return ifKeyTxnGetConfig(sequenceName) != null;
    }

    /**
     * Returns the first matching config in the map's iteration order, which ConcurrentHashMap
     * leaves unspecified, so overlapping patterns may resolve to either config.
     */
    public static ApplicationConfig ifKeyTxnGetConfig(String sequenceName) {
        if (keyTransactionsConfig != null) {
            for (Map.Entry<String, ApplicationConfig> entry : keyTransactionsConfig.entrySet()) {
                if (sequenceName.matches(entry.getKey())) {
                    return entry.getValue();
                }

            }
        }
        return null;
    }
}

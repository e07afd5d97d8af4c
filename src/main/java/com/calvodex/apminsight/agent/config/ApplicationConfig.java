/*
 * Holds application-level tracing settings, such as SQL capture, ignored exceptions, distributed
 * tracing, the RUM snippet and business transaction rules, read from an agent configuration map.
 * init reads each key and overwrites a field only when the key is present and parses, so
 * reInitialize layers new values over the current ones instead of resetting them to defaults. The
 * web and background sequence configs are created on the first init and reinitialized in place
 * afterwards.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.business.txn.BusinessTransactionRuleEvaluator;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.rum.RumApi;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Map;
import java.util.regex.Pattern;

public class ApplicationConfig implements JavaAgentConstants, LoggingConstants {

	private AgentLogger logger;
	public boolean captureSql = SQL_CAPTURE_ENABLED_DV;
	private boolean removeQueryLiterals = SQL_CAPTURED_PARAMETRIZE_DV;
	private float sqlTraceT = SQL_STACKTRACE_THRESHOLD_DV;
	private boolean isDTTrackingEnabled = true;
	private WebSequenceConfig webSeqConfig;
	private BackgroundSequenceConfig backgroundSeqConfig;

	public Pattern excludeExceptionsPattern = Pattern.compile("");
	public boolean isShowMethodDesc = SHOW_METHOD_DESC_DV;

	private boolean keyTxnCaptureAllTraces = false;
	private int maxDbQueryLength = DB_QUERY_MAX_LENGTH_DV;
	private RumApi rumApi;
	private BusinessTransactionRuleEvaluator businessTransactionRuleEvaluator = new BusinessTransactionRuleEvaluator();

	public ApplicationConfig(Map<String, Object> agentConfig) {
		// The logger and RumApi must exist before init runs, since init logs and may set the RUM
		// snippet.
		logger = JavaAgent.logger;
		rumApi = new RumApi();
		init(agentConfig);
	}

	protected void init(Map<String, Object> agentConfig) throws RuntimeException {

		logger.info("Application config initializing..");

		Object tempVar = null;

		tempVar = agentConfig.get("sql.capture.enabled");
		if (tempVar != null) {
			// Boolean.parseBoolean turns any value other than a case-insensitive "true" into
			// false, so a mistyped value disables capture instead of keeping the old setting.
			captureSql = Boolean.parseBoolean(tempVar.toString());
		}

		tempVar = agentConfig.get("transaction.trace.sql.parametrize");
		if (tempVar != null) {
			removeQueryLiterals = Boolean.parseBoolean(tempVar.toString());
		}

		tempVar = agentConfig.get("transaction.trace.sql.stacktrace.threshold");
		if (tempVar != null) {
			try {
				// A value such as "abc" fails to parse and leaves the threshold unchanged.
				sqlTraceT = Float.parseFloat(tempVar.toString());
			} catch (Exception e) {

				logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "transaction.trace.sql.stacktrace.threshold", sqlTraceT);
			}
		}

		tempVar = agentConfig.get("exceptions.ignore");
		if (!StringUtils.isEmptyString((String) tempVar)) {
			// Example: "java.io.IOException, Foo" loses its whitespace and becomes
			// "java.io.IOException.*|Foo.*", so each listed name matches as a prefix.
			String excludeExceptionsRegex = tempVar.toString().trim().replaceAll("\\s", "").replaceAll(",", ".*|") + ".*";
			try {
				excludeExceptionsPattern = Pattern.compile(excludeExceptionsRegex);
				logger.info("Exceptions listed to ignore: " + excludeExceptionsRegex);
			} catch (Exception e) {
				logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "exceptions.ignore", tempVar);
			}
		}

		tempVar = agentConfig.get("distributed.tracing.enabled");
		if (tempVar != null) {
			isDTTrackingEnabled = Boolean.parseBoolean(tempVar.toString());
		}

		// Built once and then reinitialized in place, so holders of the returned object see later
		// changes.
		if (webSeqConfig == null) {
			webSeqConfig = new WebSequenceConfig(agentConfig);
		} else {
			webSeqConfig.reInitialize(agentConfig);
		}

		if (backgroundSeqConfig == null) {
			backgroundSeqConfig = new BackgroundSequenceConfig(agentConfig);
		} else {
			backgroundSeqConfig.reInitialize(agentConfig);
		}

		tempVar = agentConfig.get("capture.all.traces");
		if (tempVar != null) {
			keyTxnCaptureAllTraces = Boolean.parseBoolean(tempVar.toString());
		}

		tempVar = agentConfig.get("show.method.description");
		if (tempVar != null) {
			isShowMethodDesc = Boolean.parseBoolean(tempVar.toString());
		}

		tempVar = agentConfig.get("webtransaction.rum.snippet");
		if (tempVar != null) {
			rumApi.setRUMSnippet(tempVar.toString());
		}

		tempVar = agentConfig.get("transaction.business.rules");
		if (tempVar != null) {
			try {
				// Any error, including a value that is not a Map failing the cast, is logged and
				// skipped so the remaining keys still load.
				businessTransactionRuleEvaluator.init((Map)tempVar);
			} catch (Throwable th){
				JavaAgent.logger.error("Error while initializing Business Transaction Rules : " + th.getMessage());
			}
		}

		tempVar = agentConfig.get("apm.maxlen.dbquery");
		if (tempVar != null) {
			try {
				maxDbQueryLength = Integer.parseInt(tempVar.toString());
			} catch (Exception e) {
				logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", "apm.maxlen.dbquery", maxDbQueryLength);
			}
		}
	}

	public void reInitialize(Map<String, Object> agentConfig) {
		init(agentConfig);
	}

	public float getSqlTraceThreshold() {
		// The configured value is scaled by 1000, so a threshold of 0.5 is returned as 500.
		return sqlTraceT * 1000;
	}

	public boolean shouldRemoveQueryLiterals() {
		return removeQueryLiterals;
	}

	public boolean isDistributedTracingEnabled() {
		return isDTTrackingEnabled;
	}

	public boolean isKeyTxnCaptureAllTraces() {
		return keyTxnCaptureAllTraces;
	}

	public WebSequenceConfig getWebSeqConfig() {
		return webSeqConfig;
	}
	
	public BackgroundSequenceConfig getBackgroundSeqConfig() {
		return backgroundSeqConfig;
	}
	
	public RumApi getRumApi() {
		return rumApi;
	}
	
	public BusinessTransactionRuleEvaluator getBusinessTransactionRuleEvaluator() {
		return businessTransactionRuleEvaluator;
	}
	
	public int getMaxDbQueryLength() {
		return maxDbQueryLength;
	}

}

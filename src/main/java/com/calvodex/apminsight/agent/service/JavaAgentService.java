/*
 * Manages the agent's lifecycle and all HTTP traffic to the collector. The constructor builds the
 * executors and one shared HTTP client. That client's timeouts come from a system property, and it
 * routes through a mid server or a proxy. init() then loops until every context is registered
 * through connect(), starting the background processors and schedulers once: before connecting
 * when data caching is on, otherwise after the first successful connect. Every send method builds
 * an HTTP entity and hands it to sendData, which tries each collector host in turn, parses the
 * JSON reply and passes it to parseResponse to apply server-pushed configuration and queue
 * on-demand tasks. When a mid server is enabled, both a scheduled refresh and connection failures
 * can rebuild the client against the current primary mid server.
 */
package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.ExceptionMessages;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.ResponseCodeHandler;
import com.calvodex.apminsight.agent.art.dispatcher.ARTDataDispatcher;
import com.calvodex.apminsight.agent.art.processor.ARTDataProcessor;
import com.calvodex.apminsight.agent.autoupgrade.AgentUpgraderService;
import com.calvodex.apminsight.agent.communication.MidServerConfig;
import com.calvodex.apminsight.agent.communication.http.HttpClientBuilder;
import com.calvodex.apminsight.agent.communication.http.HttpConfig;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.config.KeyTransactionUtil;
import com.calvodex.apminsight.agent.config.MemoryLeakUserActionHandler;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.dataexporter.DataExporterService;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.exception.MalformedException;
import com.calvodex.apminsight.agent.exception.ParsingException;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.jvm.EnvironmentIdentifier;
import com.calvodex.apminsight.agent.jvm.HostEnvIdentifier;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.metrics.data.transport.MetricDataDispatcher;
import com.calvodex.apminsight.agent.metrics.store.DataCacher;
import com.calvodex.apminsight.agent.ondemand.OnDemandTasksHandler;
import com.calvodex.apminsight.agent.sequence.SequenceService;
import com.calvodex.apminsight.agent.sequence.process.AsyncSequenceProcessor;
import com.calvodex.apminsight.agent.sequence.process.SequenceProcessor;
import com.calvodex.apminsight.agent.service.profiler.ThreadProfiler;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.threads.ThreadDumpService;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.apminsight.agent.util.HostNameUtil;
import com.calvodex.apminsight.agent.util.SensitiveDataMasker;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.hc.client5.http.ConnectTimeoutException;
import com.calvodex.org.apache.hc.client5.http.HttpHostConnectException;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.calvodex.org.apache.hc.client5.http.entity.EntityBuilder;
import com.calvodex.org.apache.hc.client5.http.entity.GzipCompressingEntity;
import com.calvodex.org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import com.calvodex.org.apache.hc.core5.http.ContentType;
import com.calvodex.org.apache.hc.core5.http.HttpEntity;
import com.calvodex.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.calvodex.org.apache.hc.core5.http.io.entity.StringEntity;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONArray;
import com.calvodex.org.json.simple.JSONValue;
import com.calvodex.org.json.simple.parser.JSONParser;
import com.calvodex.org.json.simple.parser.ParseException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One instance holds the executors, processors and HTTP client for the whole agent; shutdown()
 * stops only what startServices() created.
 */
public class JavaAgentService implements AgentServiceConstants {
	private JavaAgentConfig javaAgentConfig;

	/**
	 * Single-thread scheduler used only for the MetricDataDispatcher, shut down separately from
	 * the general pool.
	 */
	private ScheduledExecutorService scheduledMetricDispatcher;

	private TrackerService tracerService;

	private SequenceService transactionService;

	private SequenceProcessor seqProcessor;

	private ARTDataProcessor artProcessor;

	private AsyncSequenceProcessor asyncSeqProcessor;

	/**
	 * Set at the end of startServices; it prevents a second start when data caching already
	 * started services before connect, and it gates shutdown.
	 */
	private boolean isAgentServiceStarted = false;

	/**
	 * Five-thread pool shared by the task handler, the ART dispatcher and the mid server refresh
	 * schedules.
	 */
	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * Volatile because rebuildHttpClient can replace it from a scheduler thread while sender
	 * threads read it.
	 */
	private volatile CloseableHttpClient httpClient;

	/**
	 * Kept as fields so clients built later for mid server info queries and rebuilds reuse the
	 * same timeouts.
	 */
	private int connectTimeout;
	private int socketTimeout;
	/**
	 * Cleared by sendData on a mid server connect failure and set again only by a successful
	 * refreshMidServerInfo; while false and mid server mode is on, every send fails immediately.
	 */
	private volatile boolean isMidServerAvailable = true;

	/**
	 * Public flag read in parseResponse; when true, a successful response starts the DataCacher
	 * dispatch thread unless it is already running.
	 */
	public boolean cachedDataExists = false;
	/**
	 * Cluster number taken from the last response's s247_cluster_name; -1 means none has been
	 * received, so no s247cn header is sent.
	 */
	private int s247ClusterNameHeader = -1;

	/**
	 * The client is built eagerly, so a bad HTTP setup fails construction with FatalException
	 * rather than failing the first send.
	 */
	public JavaAgentService(JavaAgentConfig javaAgentConfig) throws FatalException {
		this.javaAgentConfig = javaAgentConfig;
		scheduledMetricDispatcher=Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory.getInstance());
		tracerService=new TrackerService();
		transactionService = SequenceService.getInstance();
		scheduledExecutorService = Executors.newScheduledThreadPool(5, WorkerThreadFactory.getInstance());
		httpClient = initializeHttpClientForAgentCommunication();
	}

	private CloseableHttpClient initializeHttpClientForAgentCommunication() throws FatalException {
		try {
			// The defaults 10 and 30 stay in effect when the property is absent or is not a
			// positive integer.
			connectTimeout = 10;
			socketTimeout = 30;

			String sysPropTimeoutValue = System.getProperty("apminsight.communications.timeout");
			if (sysPropTimeoutValue != null) {
				// Starts at -1 so that a non-numeric value falls into the warning branch, just as
				// zero or a negative value does.
				int timeout = -1;
				try {
					timeout = Integer.parseInt(sysPropTimeoutValue);
				} catch (NumberFormatException ignore) {}

				if (timeout > 0) {
					// A single positive value sets both timeouts, capped at 100; for example "250"
					// yields 100 for connect and socket, and "15" yields 15 for both.
					timeout = Math.min(timeout, 100);
					socketTimeout = timeout;
					connectTimeout = timeout;
				} else {
					JavaAgent.logger.warn("Invalid value '{}' set for property '{}'. Using defaults.", sysPropTimeoutValue, "apminsight.communications.timeout");
				}
			}

			HttpClientBuilder builder = new HttpClientBuilder().setHttpConfig(new HttpConfig(connectTimeout, socketTimeout));

			// A mid server takes precedence over a proxy; the proxy is applied only when mid
			// server mode is off or no primary mid server is configured.
			if (javaAgentConfig.isMidServerEnabled() && javaAgentConfig.getPrimaryMidServerConfig() != null) {
				builder.setMidServerConfig(javaAgentConfig.getPrimaryMidServerConfig());
			} else if (javaAgentConfig.getProxyConfig() != null) {
				builder.setProxyConfig(javaAgentConfig.getProxyConfig());
			}

			return builder.build();
		} catch (Exception e) {
			// Any builder failure, including invalid proxy or mid server settings, reaches the
			// caller as a single FatalException.
			throw new FatalException("HttpClient initialization failed for agent communication", e);
		}
	}

	/**
	 * Blocks the calling thread until every context is registered, retrying after growing delays;
	 * it does not return before that.
	 */
	public void init() {
		Collection<ContextInfo> contextInfos = ContextInfoManager.getInstance().getAllContexts();
		JavaAgent.logger.info("Identified " + contextInfos.size() + " contexts. Initiating context registration.");
		long sleepTime = 0;
		// A byte starting at -1, so the first pass increments it to 0; it stops growing at 60, and
		// the last delay computed keeps being reused.
		byte counter = -1;
		int numberOfContextsRegistered = 0;
		boolean isAllContextRegistered = false;
		/*
		 * With data caching enabled, agent services are started before connect;
		 * otherwise they are started after the first successful connect.
		 */
		if(javaAgentConfig.isDataCachingEnabled()){
			startServices();
		}
		// Applied before the loop so the settings connect relies on are in place for the first
		// attempt.
		javaAgentConfig.setConfigsBeforeConnect();
		while (true) {
			if (isAllContextRegistered) {
				break;
			}
			else if (counter < 60){
				// Traced by counter value: the first pass gives counter 0 and 60000 ms, counter 10
				// gives 120000 ms, 20 gives 300000 ms, 26 gives 900000 ms, and from 46 on 3600000
				// ms. Once the counter reaches 60 it no longer changes, so retries stay hourly for
				// as long as contexts remain unregistered.
				counter += 1;
				/*
				 * Retry delay: first 10 attempts every 1 min, next 10 every 2 min,
				 * next 6 every 5 min, next 20 every 15 min, then every 1 hour.
				 */
                sleepTime = counter < 10 ? 60 * 1000	:
							counter < 20 ? 120 * 1000 :
							counter < 26 ? 300 * 1000 :
							counter < 46 ? 900 * 1000 : 60 * 60 * 1000;
			}
			for (ContextInfo contextInfo : contextInfos) {
				try {
					// Already-registered contexts are skipped, so retries resend connect only for
					// the contexts that failed.
					if (contextInfo.isRegistered()) {
						continue;
					}
					// With auto-detection on and no name yet, this pass stops for all remaining
					// contexts; sleep then calls refreshNow before the next pass.
					if(StringUtils.isEmptyString(javaAgentConfig.getApplicationName()) && javaAgentConfig.isAutoAppNameDetectionEnabled()){
						 JavaAgent.logger.info("Agent Connect waiting for appname from transaction/config.");
						 break;
					}
					connect(contextInfo);
					// Services start on the first successful connect only; contexts registered
					// later reuse them.
					if (!isAgentServiceStarted) {
						startServices();
					}
					javaAgentConfig.agentVerified = true;
					numberOfContextsRegistered++;
					// Registration is counted by successful connects, so the loop ends once the
					// count equals the number of contexts read at the start of init.
					isAllContextRegistered = (numberOfContextsRegistered == contextInfos.size());
				} catch (IOException ioe) {
					javaAgentConfig.getLogger()
							.log(Level.WARN, "Could not able to connect with server which receives metrics. Will try to reconnect after " + (sleepTime / (1000 * 60)) + " minute(s). IO Error occurred.", ioe);
				} catch (MalformedException me) {
					javaAgentConfig.getLogger().log(Level.WARN, "MalformedException", me);
				} catch (FatalException fe) {
					javaAgentConfig.getLogger().log(Level.WARN, "FatalException", fe);
				} catch (Throwable th) {
					javaAgentConfig.getLogger()
							.error("Exception in Connect. Will try to reconnect after " + (sleepTime / (1000 * 60)) + " minute(s).", th);
				}
			}
			// Sleeps only while work remains, so a complete registration exits without waiting.
			if (!isAllContextRegistered) {
				sleep(sleepTime);
			}
		}
	}

	/**
	 * Called either from init before connecting or after the first successful connect; the flag
	 * set at the end stops init from calling it again.
	 */
	private void startServices() {
		JavaAgent.logger.info("Starting agent services..");
		JmxService.getInstance().initialize();
		scheduleMetricDataSender();
		scheduleOtherServices();
		isAgentServiceStarted = true;
	}

	private void scheduleOtherServices(){
		// Each processor runs on its own named worker thread. The task handler runs every minute
		// after an initial five-minute delay, and the ART dispatcher runs every minute after one
		// minute.
		try {
			seqProcessor = new SequenceProcessor();
			WorkerThreadFactory.getInstance().newThread(seqProcessor, "sequence-processor").start();
			WorkerThreadFactory.getInstance().newThread(new OnDemandTasksHandler(), "ondemand-task-handler").start();
			asyncSeqProcessor = new AsyncSequenceProcessor();
			WorkerThreadFactory.getInstance().newThread(asyncSeqProcessor, "async-sequence-processor").start();
			scheduledExecutorService.scheduleAtFixedRate(new ScheduledTasksHandler(), 5, 1, TimeUnit.MINUTES);
			artProcessor = new ARTDataProcessor();
			WorkerThreadFactory.getInstance().newThread(artProcessor, "apminsight-art-processor").start();
			scheduledExecutorService.scheduleAtFixedRate(new ARTDataDispatcher(), 1, 1, TimeUnit.MINUTES);
		}catch(Throwable th){
			javaAgentConfig.getLogger().log(Level.WARN, "Unable to schedule agent task handler", th);
		}
		
		if (javaAgentConfig.isMidServerEnabled()) {
			try {
				int refreshInterval = javaAgentConfig.getMidServerRefreshInterval();
				// The refresh first runs after one minute and then repeats at the configured
				// interval in minutes; this is what restores isMidServerAvailable after a failure.
				scheduledExecutorService.scheduleAtFixedRate(this::refreshMidServerInfo, 1, refreshInterval, TimeUnit.MINUTES);
				JavaAgent.logger.info("Mid server info refresh scheduled every " + refreshInterval + " minute(s)");
			} catch (Throwable th) {
				javaAgentConfig.getLogger().warn("Error scheduling mid server info refresh: " + th.getMessage());
			}
		}
	}

	/**
	 * Package-visible. After waking it refreshes the agent configuration, so the next retry sees
	 * updated values. Every error, including an interruption, is only logged.
	 */
	void sleep(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
			javaAgentConfig.refreshNow();
		}catch (Throwable ex) {
			javaAgentConfig.getLogger().warn(ex.getMessage());
		}
	}

	public TrackerService getTrackerService() {
		return tracerService;
	}

	public SequenceService getSequenceService() {
		return transactionService;
	}

	/**
	 * Registers the given context with the server and applies the
	 * configuration values received in the response.
	 * 
	 * @param contextInfo context information for which connect needs to be sent.
	 * @throws IOException
	 * @throws MalformedException
	 * @throws FatalException
	 */
	public void connect(ContextInfo contextInfo)
			throws IOException, MalformedException, FatalException {
		// Connect cannot proceed without an application name; init avoids calling it in that case
		// only when auto-detection is enabled.
		if(StringUtils.isEmptyString(javaAgentConfig.getApplicationName())){
			throw new RuntimeException("Application name not provided. Valid value for key \"application.name\" must be set");
		}
		// A LinkedHashMap keeps the insertion order: agent_info, then environment, then the
		// optional agent_specific_info.
		Map payload = new LinkedHashMap();
		payload.put("agent_info", getConnectInfo(contextInfo.getContextName()));
		payload.put("environment", javaAgentConfig.getVMEnvironment());
		Map agentSpecificInfo = javaAgentConfig.getAgentCollectorSyncConfValues();
		if (agentSpecificInfo != null) {
			payload.put("agent_specific_info", agentSpecificInfo);
		}
		JavaAgent.logger.info("Registering context '" + contextInfo.getContextName() + "'");
		// The license key is masked before it is written to the log.
		JavaAgent.logger.info("Registering with key : " + SensitiveDataMasker.partiallyMaskString(javaAgentConfig.getLicenseKey(), 6, 4));

		// On the exporter path no instance ID is set and no instance files are written; the context
		// counts as registered, so its ART data is processed. The server config in the exporter's
		// answer is not applied here.
		if (javaAgentConfig.isDataExporterEnabled()) {
			// The exporter receives the connect payload wrapped together with the license key and
			// an empty transaction name.
			Map exporterConnect = new HashMap();
			exporterConnect.put("connect_info", payload);
			Map miscInfo = new HashMap();
			miscInfo.put("license.key", javaAgentConfig.getLicenseKey());
			miscInfo.put("txn.name", "");
			exporterConnect.put("misc_info", miscInfo);
			DataExporterService.getInstance().sendData(contextInfo, "connect", exporterConnect);
			contextInfo.setInstanceID(contextInfo.getInstanceID());
		} else {
			// An error reply or a transport failure throws out of sendDataToServer, so the code
			// below runs only on a successful server response.
			Map responseData = (Map) sendDataToServer(contextInfo, "connect", payload);
			javaAgentConfig.getLogger().info("Response received after connecting server: " + responseData);
			Map instanceInfo = (Map) responseData.get("instance-info");
			// Later sends cannot build their URL without an instance id, so a missing id fails
			// this connect and init retries it.
			if (instanceInfo == null || instanceInfo.get("instanceid") == null) {
				throw new RuntimeException("Agent didnot receive instance-id from server.");
			}
			contextInfo.setInstanceID((String) instanceInfo.get("instanceid"));
			if (javaAgentConfig.getAgentServerPort() == -1) {
				// Default port when none has been assigned
				javaAgentConfig.setAgentServerPort(8080);
			}
			// Updating instance directory to user friendly name.
			if (javaAgentConfig.getInstanceDir() == null || javaAgentConfig.getInstanceDir().getAbsolutePath().equals(javaAgentConfig.getAgentInstallDir().getAbsolutePath())) {
				// A null instance directory, or one equal to the install directory, is replaced by
				// a subdirectory of the startup log directory; for example, application Shop on
				// port 8080 gives Shop_8080.
				javaAgentConfig.setInstanceDir(javaAgentConfig.getStartupLogDir() + File.separator + javaAgentConfig.getApplicationName() + "_" + javaAgentConfig.getAgentServerPort());
			} else {
				// An existing custom directory is changed only when isAddedByOneAgent is true and
				// the application name differs from the previous one.
				if(javaAgentConfig.isAddedByOneAgent()) {
					if (!StringUtils.isEquals(javaAgentConfig.getPrevApplicationName(), javaAgentConfig.getApplicationName())) {
						javaAgentConfig.setInstanceDir(javaAgentConfig.getInstanceDir(), javaAgentConfig.getApplicationName() + "_" + javaAgentConfig.getAgentServerPort());
					}
				}
			}
			// These writes run after the directory is settled, so the files land in the updated
			// location.
			javaAgentConfig.construct_write_instances_json();
			javaAgentConfig.writeAgentInfo(contextInfo);
			JavaAgent.logger.log(Level.INFO, "Agent successfully connected to the server.");
		}
		// Runs on both the exporter path and the server path once connect has succeeded.
		javaAgentConfig.removeNonNativeConfigs();
	}

	/**
	 * The parameter is the context name, not the application name; it is appended to the
	 * configured application name.
	 */
	private Map<String, Object> getConnectInfo(String appName) {
		Map<String, Object> connectInfo = new LinkedHashMap<>();
		connectInfo.put("application.type", javaAgentConfig.isDesktopApp() ? "JAVA_DESKTOP" : "JAVA");
		connectInfo.put("agent.version", "7.8");
		connectInfo.put("agent.version.info", JavaAgentConfig.getAgentFullVersion());
		// Examples with application Shop: an empty context gives "Shop", "/cart" gives
		// "Shop/cart", and "cart" also gives "Shop/cart".
		connectInfo.put("application.name",
				StringUtils.isEmptyString(appName) ?
						javaAgentConfig.getApplicationName()
						: appName.startsWith("/") ?
						javaAgentConfig.getApplicationName() + appName
						: javaAgentConfig.getApplicationName() + "/" + appName);
		connectInfo.put("rum.autoinjection", !(JavaAgent.getInstance().getAgentConfig().isForceStopRumInjection()));
		String hostType = EnvironmentIdentifier.getHostType();
		if (!StringUtils.isEmptyString(hostType)) {
			connectInfo.put("host.type", hostType);
		}
		String id = System.getProperty("cloud.instance.id");
		if (!StringUtils.isEmptyString(id)) {
			connectInfo.put("cloud.instance.id", id);
		}
		// When the property is set, its text value is sent as is; otherwise the boolean false is
		// sent.
		if (System.getProperty("is.autoscale.environment") != null) {
			connectInfo.put("is.autoscale.environment", System.getProperty("is.autoscale.environment"));
		} else {
			connectInfo.put("is.autoscale.environment", false);
		}
		connectInfo.put("fqdn", HostNameUtil.getFQDN());
		connectInfo.put("hostname", javaAgentConfig.isUseActualHostname() ? HostNameUtil.getActualHostname() : HostNameUtil.getLocalhostName());
		// An unassigned port of -1 is reported as 8080, the same default that connect later
		// stores.
		connectInfo.put("port", javaAgentConfig.getAgentServerPort() == -1 ? 8080 : javaAgentConfig.getAgentServerPort());
		// The parent application is reported only for named contexts and only when context
		// monitoring is on.
		if (javaAgentConfig.isContextMonitoringEnabled() && !StringUtils.isEmptyString(appName)) {
			connectInfo.put("context.parent.application", javaAgentConfig.getApplicationName());
		}
		if (javaAgentConfig.isEnableHostLicense()) {
			connectInfo.put("hostlicense.apply", true);
		}
		if (javaAgentConfig.isAddedByOneAgent()) {
			addOneAgentInfoToConnect(connectInfo);
		}
		return connectInfo;
	}

	/**
	 * Skipped entirely when the data exporter is enabled, so in that mode no metric dispatcher is
	 * scheduled here.
	 */
	private void scheduleMetricDataSender() {
		if (!JavaAgent.getInstance().getAgentConfig().isDataExporterEnabled()) {
			long interval = JavaAgent.getInstance().getAgentConfig().getAgentPollingInterval();
			// Runs every 60000 ms after a 60000 ms delay; the polling interval is treated as
			// seconds and used only in the log message below.
			scheduledMetricDispatcher.scheduleAtFixedRate(
					new MetricDataDispatcher(JavaAgent.getInstance()),
					60000L, 60000L,
					TimeUnit.MILLISECONDS
			);
			JavaAgent.logger.info("Scheduled Metric data dispatcher started successfully. Polling interval: " + TimeUnit.SECONDS.toMinutes(interval) + " minute(s)");
		}
	}

	/**
	 * Does nothing if services never started. Otherwise it stops the processor threads first and
	 * then calls shutdownNow on both executors, which interrupts running tasks.
	 */
	public void shutdown() {
		if(isAgentServiceStarted) {
			seqProcessor.stop();
			artProcessor.shutdown();
			asyncSeqProcessor.stop();
			JavaAgent.logger.info("ON DEMAND task handler shutdown: "+OnDemandTasksHandler.shutdown());
			scheduledMetricDispatcher.shutdownNow();
			JavaAgent.logger.info("Scheduled Metric data dispatcher shut down successfully.");
			scheduledExecutorService.shutdownNow();
			JavaAgent.logger.info("Scheduled executor services shut down successfully.");
		}
	}
	
	/**
	 * Used to send JSON objects/String instances which holds the metric data to server<br>
	 * JSON message is compressed using GZIP for data and trace operations when data compression is enabled.
	 * @param contextInfo	 
	 * @param operation value of the entity to which data has to be sent 
	 * @param jsonOut JSON payload in String format
	 * @return decoded response, mostly a {@link java.util.Map Map} instance
	 * @throws IOException
	 * @throws MalformedException
	 * @throws FatalException
	 */
	public Object sendCachedDataToServer(ContextInfo contextInfo, String operation, String jsonOut) throws IOException, MalformedException, FatalException {//No I18N
		// getURL throws FatalException here when the context has no instance id, because cached
		// data never uses the connect operation.
		String urlPath = getURL(operation, contextInfo.getInstanceID(), null);
		EntityBuilder entityBuilder = EntityBuilder.create().setText(jsonOut).setContentType(ContentType.APPLICATION_JSON);
		// Only data and trace payloads are gzipped; a cached span_data payload, for example, is
		// sent uncompressed, unlike in sendDataToServer.
		if (javaAgentConfig.isDataCompressionEnabled() && (operation.equals("data") || operation.equals("trace"))) {
			entityBuilder = entityBuilder.gzipCompressed();
		}

		// Trace payloads are logged at TRACE and all others at DEBUG; audit mode replaces both
		// with the AUDIT level.
		Level payloadDumpLogLevel = operation.equals("trace") ? Level.TRACE : Level.DEBUG;
		payloadDumpLogLevel = javaAgentConfig.isAuditModeEnabled() ? LoggingConstants.AUDIT : payloadDumpLogLevel;

		JavaAgent.logger.log(payloadDumpLogLevel, "[CachedData] "+ (entityBuilder.isGzipCompressed() ? "Compressed " : "") + "Payload being sent for context '" + contextInfo.getContextName() + "' is " + jsonOut);
		return sendData(contextInfo, urlPath, entityBuilder.build());
	}
	
	/**
	 * Used to send JSON objects/String instances which holds the metric data to server<br>
     * JSON message is compressed using GZIP for data, trace and span_data operations when data compression is enabled.
	 * 
	 * @param contextInfo	 
	 * @param operation value of the entity to which data has to be sent 
	 * @param jsonOut JSON object
	 * @return decoded response, mostly a {@link java.util.Map Map} instance
	 * @throws IOException
	 * @throws MalformedException
	 * @throws FatalException
	 */
	public Object sendDataToServer(ContextInfo contextInfo, String operation, Object jsonOut) throws IOException, MalformedException, FatalException {//No I18N
		String urlPath = getURL(operation, contextInfo.getInstanceID(), null);
		Writer out = new StringWriter();
		// Serialised once with json-simple, so the same text feeds both the entity and the log
		// line.
		JSONValue.writeJSONString(jsonOut, out);
		EntityBuilder entityBuilder = EntityBuilder.create().setText(out.toString()).setContentType(ContentType.APPLICATION_JSON);
		if (javaAgentConfig.isDataCompressionEnabled() && operation.matches("data|trace|span_data")) {
			entityBuilder = entityBuilder.gzipCompressed();
		}
		// Connect payloads are logged at INFO, trace and span_data at TRACE, and everything else
		// at DEBUG, unless audit mode forces AUDIT.
		Level payloadDumpLogLevel = operation.equals("connect") ? Level.INFO : operation.matches("trace|span_data") ? Level.TRACE : Level.DEBUG;
		payloadDumpLogLevel = javaAgentConfig.isAuditModeEnabled() ? LoggingConstants.AUDIT : payloadDumpLogLevel;
		JavaAgent.logger.log(payloadDumpLogLevel, (entityBuilder.isGzipCompressed() ? "Compressed " : "") + "Payload being sent for context '" + contextInfo.getContextName() + "' is " + out.toString());
		return sendData(contextInfo, urlPath, entityBuilder.build());
	}
	
	/**
	 * Used to send multiples files to server. Operations and their responses may vary.
	 *
	 * @param contextInfo	 
	 * @param operation value of the entity to which data has to be sent 
	 * @param files - A map of file objects which is to be sent to server. Keys of the map will be the form_data tag names.
	 * @throws IOException
	 * @throws MalformedException
	 * @throws FatalException
	 */
	public Object sendMultipleFilesToServer(ContextInfo contextInfo, String operation, Map<String, File> files) throws IOException, MalformedException, FatalException {//No I18N
		String urlPath = getURL(operation, contextInfo.getInstanceID(), null);
		StringBuilder filePaths = new StringBuilder();
		// Each map key becomes the form-data part name for its file; the paths are joined with ';'
		// only for the log line.
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		for (Map.Entry<String, File> entry : files.entrySet()) {
			entityBuilder = entityBuilder.addBinaryBody(entry.getKey(), entry.getValue());
			filePaths.append(entry.getValue().getAbsolutePath()).append(';');
		}
		HttpEntity entity = entityBuilder.build();
		Level fileNamesLogLevel = javaAgentConfig.isAuditModeEnabled() ? LoggingConstants.AUDIT : Level.DEBUG;
		JavaAgent.logger.log(fileNamesLogLevel, "Files being sent for context '" + contextInfo.getContextName() + "' is " + filePaths.toString());
		return sendData(contextInfo, urlPath, entity);
	}


	
	/**
	 * Used to send the IT automation action responses to the server
	 *
	 * @param contextInfo
	 * @param operation value of the entity to which data has to be sent
     * @param data A generic Object holding the response/result
	 * @throws IOException
	 * @throws MalformedException
	 * @throws FatalException
	 */	
	public Object sendITAutomationActionResponse(ContextInfo contextInfo, String operation, String actionId, Object data) throws IOException, MalformedException, FatalException {
		// The action id is appended as action.id after the query string built from the instance id
		// and the license key.
		String urlPath = getURL(operation, contextInfo.getInstanceID(), actionId);
		HttpEntity entity = null;
		JavaAgent.logger.info("Sending IT automation action response of type " + data.getClass().getName() + ". Action ID: " + actionId);
		// A File is sent as a multipart part named "file"; any other value is serialised to JSON
		// and sent as a string entity in the configured charset.
		if (data instanceof File) {
			entity = MultipartEntityBuilder.create().addBinaryBody("file", (File) data).build();
			JavaAgent.logger.debug("File being sent for context '" + contextInfo.getContextName() + "' is " + ((File) data).getAbsolutePath());
		} else {
			Writer out = new StringWriter();
			JSONValue.writeJSONString(data, out);
			entity = new StringEntity(out.toString(), Charset.forName(javaAgentConfig.getCharsetEncoding()));
			JavaAgent.logger.info("Payload being sent for context '" + contextInfo.getContextName() + "' is " + out.toString());
		}
		return sendData(contextInfo, urlPath, entity);
	}
	
	/**
	 * Builds "/arh/<operation>" plus the query string; for example, operation data with instance
	 * id abc and key K gives "/arh/data?instance_id=abc&license.key=K".
	 */
	private String getURL(String operation, String instanceId, String actionId) throws MalformedException, FatalException {
		if (StringUtils.isEmptyString(operation)) {
			throw new IllegalArgumentException("Operation cannot be null or empty: " + operation);//No I18N
		}
		// Only connect may omit the instance id, since the id is taken from the connect reply.
		if (!"connect".equals(operation) && StringUtils.isEmptyString(instanceId)) {//For connect instance id is not required
			throw new FatalException("Invalid Instance ID (empty). Aborting metric dispatch.");//No I18N
		}
		
		StringBuilder uriBuilder = new StringBuilder("/arh/").append(operation);
		uriBuilder.append(getConnectionVitalQueryString(instanceId));
		if (actionId != null) {
			uriBuilder.append('&').append("action.id").append('=').append(actionId);
		}
		return uriBuilder.toString();
	}

	/**
	 * Returns the inner data map from parseResponse, or null. It throws when no host answered 200
	 * or when the reply is not valid JSON.
	 */
	private Object sendData(ContextInfo contextInfo, String urlPath, HttpEntity entity) throws IOException, MalformedException, FatalException {
		CloseableHttpResponse resp = null;
		Object response=null;
		
		if (entity == null) {
			throw new FatalException("Request entity object is null, aborting communication");//No I18N
		}

		// While the mid server is marked unavailable, requests fail at once instead of waiting for
		// timeouts; a successful refreshMidServerInfo clears this state.
		if (javaAgentConfig.isMidServerEnabled() && !isMidServerAvailable) {
			throw new RuntimeException("Mid server proxy unavailable, skipping request");
		}

		boolean isCompleteFailure = true;
		// Hosts are tried in their configured order; when none are configured, the data center's
		// collector domain is the only target.
		String[] hosts = javaAgentConfig.getAPMHost();
		if (hosts == null) {
			hosts = new String[]{ javaAgentConfig.getDataCenter().getCollectorDomain() };
		}
		for (String host : hosts) {
			try {
				String url = host + urlPath;
				// The license key value is masked in the logged URL.
				JavaAgent.logger.log(Level.INFO,"[JavaAgentService] URL to be executed: {}", url.replaceAll("license.key=[^&]+", "license.key=**"));
				HttpPost request = new HttpPost(url);
				// Only string entities get these headers; multipart bodies keep the content type
				// they carry.
				if (entity instanceof StringEntity) {
					request.setHeader("content-type", "application/octet-stream");
					request.setHeader("accept-encoding", "application/json");
				}
				// Sends back the cluster number that an earlier response supplied.
				if (s247ClusterNameHeader > -1) {
					request.setHeader("s247cn", s247ClusterNameHeader);
				}
				request.setEntity(entity);
				resp = httpClient.execute(request);
				int responseCode = resp.getCode();
				JavaAgent.logger.log(Level.TRACE, "The response code is {}", responseCode);//No i18n
				// A non-200 reply is logged and the next host is tried; the body read here is
				// replaced if a later host succeeds.
				if (responseCode != 200) {
					response = convertResponseAsString(resp.getEntity());
					JavaAgent.logger.warn(MessageFormat.format("HttpException:Message \" {0} \"received with response code {1}", response, responseCode));//No i18n
				} else {
					// The first 200 reply ends the loop and leaves resp pointing at that response
					// for the parsing below.
					isCompleteFailure = false;
					break;
				}
			} catch (Throwable th) {
				JavaAgent.logger.warn("Connection to {} has failed, Exception: {}", host, th.getMessage());
				// Only connect-timeout and host-connect failures count as a mid server failure:
				// the proxy is marked down, a refresh runs, and no further hosts are tried. Any
				// other throwable moves the loop on to the next host.
				if (javaAgentConfig.isMidServerEnabled() && isMidServerConnectionFailure(th)) {
					JavaAgent.logger.warn("Mid server connection failure detected. Marking mid server as unavailable and refreshing mid server info.");
					isMidServerAvailable = false;
					refreshMidServerInfo();
					break;
				}
			}
		}

		// Reached when every host failed or returned a non-200 code, or after the loop stopped on
		// a mid server failure.
		if (isCompleteFailure) {
			throw new RuntimeException("All endpoints failed, agent dropping request");
		}

		// The 200 body is parsed as JSON; if parsing fails, the body is read as text for the
		// warning and a MalformedException is raised.
		BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
		try {
			response = new JSONParser().parse(in);
			JavaAgent.logger.debug("response got is: "+response);
		}catch (ParseException pe) {
			HttpEntity respEntity=resp.getEntity();
			response = convertResponseAsString(respEntity);
			JavaAgent.logger.warn("Unable to read response, respLength:{} respType:{} content:{} ", respEntity.getContentLength(),respEntity.getContentType(), response);
			throw new MalformedException("Unable to read the response. ParseException", pe);//No i18n
		} finally {
			in.close();
		}
		// parseResponse applies any server-pushed settings and returns the inner data map.
		return parseResponse(contextInfo, response);
	}

	/**
	 * Asks each known mid server in turn for the current primary and the list of available
	 * servers; the first usable reply is applied and ends the method.
	 */
	private void refreshMidServerInfo() {
		JavaAgent.logger.info("Refreshing mid server info...");
		MidServerConfig[] midServers = javaAgentConfig.getMidServers();
		if (midServers == null || midServers.length == 0) {
			return;
		}

		// Captured before any update, so the comparison further down can detect a changed primary.
		MidServerConfig currentPrimary = javaAgentConfig.getPrimaryMidServerConfig();

		for (MidServerConfig midServer : midServers) {
			try {
				String infoUrl = midServer.toBaseURL() + "/local/midserver/info/";
				JavaAgent.logger.debug("Refreshing mid server info from: " + infoUrl);

				// A fresh client with no proxy or mid server settings queries each mid server
				// directly and is closed after each attempt.
				try (CloseableHttpClient infoClient = new HttpClientBuilder()
					.setHttpConfig(new HttpConfig(connectTimeout, socketTimeout))
					.build()) {
					HttpGet request = new HttpGet(infoUrl);
					CloseableHttpResponse resp = infoClient.execute(request);

					// A non-200 reply, a non-object body or a missing primary moves on to the next
					// mid server.
					if (resp.getCode() != 200) {
						JavaAgent.logger.warn("Mid server {} info endpoint returned HTTP {}", midServer, resp.getCode());
						continue;
					}

					BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
					try {
						Object parsed = new JSONParser().parse(reader);
						if (!(parsed instanceof Map)) {
							JavaAgent.logger.warn("Mid server info response is not a JSON object");
							continue;
						}

						Map responseMap = (Map) parsed;
						JavaAgent.logger.info("Mid server info response: " + responseMap);
						Map primaryMap = (Map) responseMap.get("primaryMidServer");
						if (primaryMap == null) {
							JavaAgent.logger.warn("Mid server info response missing primaryMidServer");
							continue;
						}

						String newPrimaryHost = (String) primaryMap.get("host");
						// A missing port field throws here; the exception is caught below, so that
						// server is skipped.
						int newPrimaryPort = ((Number) primaryMap.get("port")).intValue();
						String newPrimaryProtocol = (String) primaryMap.get("protocol");

						JSONArray availableList = (JSONArray) responseMap.get("availableMidServers");
						// The stored list is replaced only when the reply lists at least one
						// server; an empty or absent list keeps the current one.
						if (availableList != null && !availableList.isEmpty()) {
							MidServerConfig[] newMidServers = new MidServerConfig[availableList.size()];
							for (int i = 0; i < availableList.size(); i++) {
								Map entry = (Map) availableList.get(i);
								String host = (String) entry.get("host");
								int port = ((Number) entry.get("port")).intValue();
								String protocol = (String) entry.get("protocol");
								newMidServers[i] = new MidServerConfig(host, port, protocol);
							}
							javaAgentConfig.updateMidServers(newMidServers, availableList);
						}

						// Check if primary mid server changed
						if (currentPrimary == null
							|| !newPrimaryHost.equals(currentPrimary.getMidServerHost())
							|| newPrimaryPort != currentPrimary.getMidServerPort()) {
							// A new client is built when there was no primary before or when the
							// host or port differs; for example, a move from port 8443 to 9443
							// triggers a rebuild.
							MidServerConfig newPrimary = new MidServerConfig(newPrimaryHost, newPrimaryPort, newPrimaryProtocol);
							rebuildHttpClient(newPrimary);
						}

						// Marks the proxy usable again even when the primary is unchanged, so
						// sendData stops failing immediately.
						isMidServerAvailable = true;
						return;
					} catch (ParseException pe) {
						JavaAgent.logger.warn("Failed to parse mid server info response: " + pe.getMessage());
					} finally {
						reader.close();
						resp.close();
					}
				}
			} catch (Throwable th) {
				JavaAgent.logger.warn("Error reaching mid server {} info endpoint", midServer, th);
			}
		}

		// Availability is left unchanged, so after a failure-triggered refresh the sends keep
		// failing until a scheduled refresh succeeds.
		JavaAgent.logger.warn("Failed to refresh mid server info from all available mid servers");
	}

	/**
	 * Only these two connection errors trigger mid server failover in sendData; any other
	 * throwable does not.
	 */
	private boolean isMidServerConnectionFailure(Throwable th) {
		return (th instanceof ConnectTimeoutException
			|| th instanceof HttpHostConnectException);
	}

	/**
	 * Replaces the shared client with one that routes through the new primary and keeps the same
	 * timeouts; if the build fails, the old client stays in use.
	 */
	private void rebuildHttpClient(MidServerConfig newPrimary) {
		try {
			JavaAgent.logger.info("Rebuilding HttpClient with new mid server proxy: " + newPrimary);
			httpClient = new HttpClientBuilder()
				.setHttpConfig(new HttpConfig(connectTimeout, socketTimeout))
				.setMidServerConfig(newPrimary)
				.build();
		} catch (Throwable th) {
			JavaAgent.logger.error("Failed to rebuild HttpClient: " + th.getMessage());
		}
	}

	/**
	 * Returns the body as text, or null when reading it fails.
	 */
	private Object convertResponseAsString(HttpEntity resp){
		try {
			return EntityUtils.toString(resp);
		}catch(Exception e){
			JavaAgent.logger.debug("Error occurred parsing response stream: {}",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns null for a null, non-map or empty reply; otherwise returns the inner "data" map
	 * after applying its side effects.
	 */
	private Object parseResponse(ContextInfo contextInfo,Object response) throws ParsingException {
		if (response != null) {
			if (response instanceof Map) {
				Map responseMap = (Map) response;
				if (responseMap.isEmpty()) {
					return null;
				}
				// A missing or non-"true" result counts as a failure: String.valueOf(null) yields
				// "null", which parses to false.
				boolean result = Boolean.valueOf(String.valueOf(responseMap.get("result")));
				Map responseData = (Map) responseMap.get("data");
				
				if (!result) {
					Object exception = responseData != null ? responseData.get("exception") : null;
					if (exception != null) {
						// The values of the exception map fill {0} and {1} in the map's iteration
						// order.
						throw new RuntimeException(ExceptionMessages.getMessage("{0} occurred in the server with message \"{1}\"", ((Map) exception).values().toArray()));
					} else {
						throw new RuntimeException("Some error occurred");
					}
				}

				if (responseData == null) {
					return null;
				}
				try {
					// Stored for the s247cn header; a non-numeric value is logged and leaves the
					// previous value in place.
					if (responseData.containsKey("s247_cluster_name")) {
						s247ClusterNameHeader = ((Number) responseData.get("s247_cluster_name")).intValue();
					}
				} catch (Throwable th) {
					JavaAgent.logger.warn("Incorrect request attribute. Exception: " + th.getMessage());
				}
				
				Object cResponseCodeObj=responseData.get("response-code");
				if(cResponseCodeObj!=null) {
					Integer responseCodeAsInt=StringUtils.getAsInteger(cResponseCodeObj.toString());
					
					JavaAgent.logger.info("Collector Response Code: "+responseCodeAsInt+'('+ResponseCodeHandler.getResponseCode(responseCodeAsInt).getResponseMessage()+')');
					// The handler decides whether processing continues; when context monitoring is
					// enabled, a stop result does not throw here.
					boolean processFurther=ResponseCodeHandler.processResponseCode(contextInfo, responseCodeAsInt);
					if(!javaAgentConfig.isContextMonitoringEnabled() && !processFurther) {
						throw new ParsingException("Collector response code: "+cResponseCodeObj.toString()+'('+ResponseCodeHandler.getResponseCode(responseCodeAsInt).getResponseMessage()+"). Cannot proceed further.");
					}
				}
				try {
					//update server configs
					Map customizedConfig = (Map) responseData.get("custom_config_info");
					Map agentSpecificInfo = (Map) responseData.get("agent_specific_info");
					// Settings from custom_config_info and agent_specific_info are merged, and
					// agent_specific_info wins on duplicate keys.
					if(customizedConfig == null) {
						customizedConfig = agentSpecificInfo;
					} else if(agentSpecificInfo != null) {
						customizedConfig.putAll(agentSpecificInfo);
					}
					agentSpecificInfo = null;
					if (customizedConfig != null && !customizedConfig.isEmpty()) {
						JavaAgent.logger.info("Reinitialising agent configuration with values received from server: " + customizedConfig);
						// The user config is updated before reinit, and the context receives the
						// same merged map afterwards.
						javaAgentConfig.updateAgentUserConfig(customizedConfig);
						javaAgentConfig.reinit();
						contextInfo.updateConfig(customizedConfig);
						// Custom instrumentation arrives inside the merged config and is loaded
						// into the interceptor definitions.
						Map customInstrumentation = (Map) customizedConfig.get("custom.instrumentation");
						if (customInstrumentation != null) {
							InterceptorDefinitionFactory.getInstance().loadInterceptorsFromServer(customInstrumentation);
						}
					}

					// For key transactions
					Object keyTransactionsConfig = responseData.get("transaction_specific_config");
					if(keyTransactionsConfig != null){
						try {
							KeyTransactionUtil.initialize((List) keyTransactionsConfig);
						}catch (Throwable th){
							JavaAgent.logger.warn("Error processing key transaction config. Exception: "+ th.getMessage());
						}
					}

					Object onDemandThreadProfileRequest = responseData.get("thread.profile.duration");
					if(onDemandThreadProfileRequest != null) {
						try {
							int topN =Integer.parseInt(responseData.get("n_value").toString());
							// The duration value is multiplied by 60; for example, 5 gives 300,
							// which goes to the profiler together with n_value as the top N.
							int threadProfilingDuration = Integer.parseInt(onDemandThreadProfileRequest.toString()) * 60;
							OnDemandTasksHandler.addTask(new ThreadProfiler(threadProfilingDuration, javaAgentConfig.getThreadSamplingInterval(), topN));
						} catch (Throwable th) {
							JavaAgent.logger.warn("Error processing ON-DEMAND thread profiler request. Exception: " + th.getMessage());
						}
					}

					//Memory leak - initiate on demand profiling
					if(responseData.containsKey("memleak.profiling.start")) {
					    try {
							// Both the duration and the interval must be present and numeric;
							// otherwise the error is logged and profiling does not start.
							int captureDuration = Integer.parseInt(responseData.get("memleak.profiling.duration").toString());
							int samplingInterval = Integer.parseInt(responseData.get("memleak.sampling.interval").toString());
							MemoryLeakUserActionHandler.startMemoryLeakProfiling(captureDuration, samplingInterval);
						}catch (Throwable th){
							JavaAgent.logger.error("Error starting memory leak on demand request. Exception: "+th.getMessage());
						}
                    }

                    //Memory leak - stop on demand profiling
					if(AutomaticLeakDetection.isActive()) {
						// Stop requests and user actions are handled only while automatic leak
						// detection is active.
						if(responseData.containsKey("memleak.profiling.stop")) {
							MemoryLeakUserActionHandler.stopMemoryLeakProfiling();
						}

						//Memory leak - process user triggered actions
						List userEvents = (List) responseData.get("memleak.user.action");
						if(userEvents != null && userEvents.size()>0) {
							MemoryLeakUserActionHandler.processUserTriggeredActions(userEvents);
						}
					}
                    // For generating threadumps on need
					Object dumpThreads = responseData.get("generate.thread.dump"); //No I18N
					// A dump is queued only when the flag parses as true, and it carries the
					// action id from the same reply.
					if(dumpThreads!=null && Boolean.parseBoolean(dumpThreads.toString())){
						String actionId = (String)responseData.get("action.id") ; //No I18N
						OnDemandTasksHandler.addTask(new ThreadDumpService(false, actionId));
					}
					
					Object updateAvailableValue = responseData.get("agent_update_available");
					// Any non-null value queues an upgrade task, whatever it contains.
					if(updateAvailableValue !=null) {
						JavaAgent.logger.info("Agent got notified about new update availability - "+updateAvailableValue.toString());
						OnDemandTasksHandler.addTask(new AgentUpgraderService());
					}
					// Starts the cached-data dispatcher only when no dispatch thread is running
					// and the context is active.
					if(cachedDataExists && !DataCacher.getInstance().isDispatchThreadRunning() && contextInfo.isActive()) {
						WorkerThreadFactory.getInstance().newThread(DataCacher.getInstance(), "data-cacher-dispatcher").start();
					}
				} catch(Throwable th) {
					// Errors from these steps are logged and the data map is still returned, so
					// one bad setting does not fail the send.
					JavaAgent.logger.warn("Error occured while parsing responseData received from server. Exception: " + th.getMessage());
				}
				return responseData;
			}
		}
		return null;
	}
	
	/**
     * format the connection vital info as query string
     *
     */
	public String getConnectionVitalQueryString( String instanceID ) {
	    	// For example, instance id abc and key K give "?instance_id=abc&license.key=K"; with
	    	// no instance id, as for connect, the key follows '?' directly. The result is
	    	// interned.
	    	StringBuilder qs = new StringBuilder();
	    	char queryStringAdder = '?';
	    	if (!(StringUtils.isEmptyString(instanceID))) {
	    		qs.append(queryStringAdder).append( "instance_id").append('=').append(instanceID);
	    		queryStringAdder = '&';
	    	}
	    	if (!(StringUtils.isEmptyString(javaAgentConfig.getLicenseKey()))) {
	    		qs.append(queryStringAdder).append( "license.key").append('=').append(javaAgentConfig.getLicenseKey());
	    	}
		return qs.toString().intern();
	 }

	/**
	 * Writes the data as JSON into the instance directory, in a file named by the current
	 * milliseconds followed by the operation; errors are only logged.
	 */
	private void printJSONToFile(String operation, Object data){
    	try {
			FileWriter writer = new FileWriter(new File(javaAgentConfig.getInstanceDir(), System.currentTimeMillis() + operation + ".txt"));
			JSONValue.writeJSONString(data, writer);
			writer.flush();
			writer.close();
		} catch (Throwable th) {
			JavaAgent.logger.warn("Error occurred while writing JSON to file. Exception: " + th.getMessage());
		}
    	
    }
	
	//Appends original and compressed payload sizes to a results file
	private void printPayloadSizes(String operation, HttpEntity entity, String out){
		try {
			String data = "";
			// The column header is written only when the file does not exist yet. The lengths are
			// the character count of the raw JSON and of the entity bytes decoded as text, and all
			// errors are ignored.
			File file=new File(javaAgentConfig.getInstanceDir(),"apm_gzip_results.txt");
			if(!file.exists()) {
				data+="Timestamp\tOperation\tisCompressed\tOriginal length\tCompressed Length\n";
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			entity.writeTo(baos);
			data+=System.currentTimeMillis()+"\t"+operation+"\t"+(entity instanceof GzipCompressingEntity)+"\t"+out.length()+"\t"+baos.toString().length()+"\n";
			FileWriter writer = new FileWriter(file,true);
			writer.write(data);
			writer.flush();
			writer.close();
			baos.close();
		} catch (Throwable e) {
		}
	}

	/**
	 * Each one-agent field is added only when it is non-empty.
	 */
	private void addOneAgentInfoToConnect(Map<String, Object> connectInfo){
		if(!StringUtils.isEmptyString(javaAgentConfig.getServerMonitorKey()))
			connectInfo.put("server.monitor.key", javaAgentConfig.getServerMonitorKey());
		if(!StringUtils.isEmptyString(javaAgentConfig.getProcessUid()))
			connectInfo.put("process.uid", javaAgentConfig.getProcessUid());
		if(!StringUtils.isEmptyString(javaAgentConfig.getProcessMonitoringRuleName()))
			connectInfo.put("process.monitoring.rule.name", javaAgentConfig.getProcessMonitoringRuleName());
		if(!StringUtils.isEmptyString(javaAgentConfig.getAutoprofilerVersion()))
			connectInfo.put("autoprofiler.version",javaAgentConfig.getAutoprofilerVersion());
		if(!StringUtils.isEmptyString(javaAgentConfig.getK8sOperatorVersion()))
			connectInfo.put("operator.version", javaAgentConfig.getK8sOperatorVersion());
		// In Kubernetes the pod name comes from HOSTNAME and the node name from
		// APMINSIGHT_ENV_NODE_NAME, with an empty string when that variable is unset.
		if(HostEnvIdentifier.getActualHostType().equals("KUBERNETES")){
			connectInfo.put("podname", System.getenv("HOSTNAME"));
			connectInfo.put("k8s.nodename", (!StringUtils.isEmptyString(System.getenv("APMINSIGHT_ENV_NODE_NAME"))?System.getenv("APMINSIGHT_ENV_NODE_NAME"):""));
		}
	}

	/**
	 * Returns the current client, which a mid server rebuild may later replace.
	 */
	public CloseableHttpClient getHttpClient(){
		return httpClient;
	}

	/**
	 * Stays at -1 until a response supplies s247_cluster_name.
	 */
	public int getS247ClusterNameHeader(){
		return this.s247ClusterNameHeader;
	}

	public AsyncSequenceProcessor getAsyncSeqProcessor(){
		return this.asyncSeqProcessor;
	}
}

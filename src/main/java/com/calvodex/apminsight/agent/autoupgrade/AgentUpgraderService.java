/*
 * Fetches, verifies and stages a new agent build when run as an on-demand task, then hands the
 * staged files to an AgentUpgrader. runTask drives the steps in order: it downloads the zip
 * through downloadUpdate, unzips it into a temp directory under the agent home, carries the
 * existing apminsight.conf values into the new conf, and checks the new jar's signature against
 * the installed jar. Each failed step stops the run and reports an error status to the collector.
 * A static flag blocks overlapping runs, and only the two collector-notify methods clear it, once
 * a report is sent.
 */
package com.calvodex.apminsight.agent.autoupgrade;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.ondemand.OnDemandTask;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.SecurityUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import com.calvodex.org.apache.hc.core5.http.ContentType;
import com.calvodex.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.calvodex.org.apache.hc.core5.http.io.entity.StringEntity;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONValue;
import com.calvodex.org.json.simple.parser.JSONParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AgentUpgraderService extends OnDemandTask implements AgentServiceConstants, JavaAgentConstants {

    public static final String UPDATE_FILE_NAME = "apminsight-javaagent.zip";

    /**
     * Lower bound, in whole MB after JavaAgentUtil.convertBytesToMB, that a downloaded zip must
     * reach before it is accepted.
     */
    private static final long UPDATE_FILE_MIN_SIZE_IN_MB = 4;
    public static final String UPDATE_PROCESS_TEMP_DIR_NAME = "temp";

    /**
     * Both references are read from the JavaAgent singleton when the object is built, so JavaAgent
     * must already be set up before this task is created.
     */
    private JavaAgentConfig agentConfig = JavaAgent.getInstance().getAgentConfig();
    private JavaAgentService agentService = JavaAgent.getInstance().getAgentService();

    private static final int READ_BUFFER_SIZE = 1024;

    /**
     * Shared by all instances. It is set at the start of runTask and cleared only by
     * resetDownloadInProgressFlag. If every collector notification fails, it stays true, and later
     * runs return at once.
     */
    private static boolean updateFileDownloadInProgress = false;

    private static final short MAX_RETRY_COLLECTOR = 3;

    public AgentUpgraderService() {
        super("agent-update-service", TaskWeightage.LITE);
    }

    /**
     * Joins the data center's static download domain with a fixed path to the same zip name as
     * UPDATE_FILE_NAME.
     */
    private String getStaticDownloadUrl() {
        return (agentConfig.getDataCenter().getStaticDownloadDomain() + "/apminsight/agents/apminsight-javaagent.zip");
    }

    private String getAgentUpdateDownloadUrl(String apmhost) {
        StringBuilder sb = new StringBuilder(apmhost);
        sb.append("/arh/");
        sb.append("downloadupdate");
        sb.append(agentService.getConnectionVitalQueryString(ContextInfoManager.getInstance().getDefaultContextInfo().getInstanceID()));
        return sb.toString();
    }

    @Override
    public void runTask() {
        // Guards against a second run while the flag is still set. The check and the set are two
        // separate steps on a plain static field.
        if (updateFileDownloadInProgress) {//a previous download may still be in progress
            JavaAgent.logger.warn("Duplicate AgentUpgraderService call. Another update file download is in progress..");
            return;
        }
        updateFileDownloadInProgress = true;
        JavaAgent.logger.info("AgentUpdateReceiver started.");
        File apminsightHomeDir = JavaAgentUtil.getAgentInstallDirectory();
        // A missing, absent or read-only install directory ends the run before any network call.
        // intimateErrToCollector also clears the in-progress flag here.
        if (apminsightHomeDir == null || !apminsightHomeDir.exists() || !apminsightHomeDir.canWrite()) {
            String msg = "Javaagent update couldn't proceed!! Directory not exists (or) write permission disabled. ";
            msg += (apminsightHomeDir != null ? apminsightHomeDir.getAbsolutePath() : "");
            JavaAgent.logger.fatal(msg);
            intimateErrToCollector(msg);
            return;
        }
        try {
            downloadUpdate(apminsightHomeDir);
            JavaAgent.logger.info("javaagent update - downloaded successfully to " + apminsightHomeDir.getAbsolutePath());
        } catch (RuntimeException e) {
            intimateErrToCollector("Agent checksum verification failed");
            return;
        } catch (Exception e) {
            JavaAgent.logger.log(Level.FATAL, "javaagent update - download failed!", e);
            intimateErrToCollector("Javaagent download failed. Error saving the new agent. Refer logs for details");
            return;
        }

        // Download success is reported, and the flag cleared, before the unzip and verify steps. A
        // later failure then sends a second, error status.
        intimateUpdateFileDownloadSuccessToCollector();

        File tempDir = new File(apminsightHomeDir, UPDATE_PROCESS_TEMP_DIR_NAME);
        // A temp directory left by an earlier attempt is emptied and removed, so the unzip below
        // does not mix old and new files.
        if (tempDir.exists()) {
            try {
                FileUtil.cleanDirectory(tempDir);
                tempDir.delete();
                JavaAgent.logger.info("javaagent update - existing temporary directory deleted.");
            } catch (Exception e) {
                JavaAgent.logger.log(Level.ERROR, "unable to delete the existing temporary directory", e);
                intimateErrToCollector("unable to delete the existing temporary directory");
                return;
            }
        }

        try {
            File updateFile = new File(apminsightHomeDir, UPDATE_FILE_NAME);
            FileUtil.unzip(updateFile, tempDir);
            JavaAgent.logger.info("javaagent update - unzipped to " + tempDir.getAbsolutePath());
            // The zip is removed only after a successful unzip. If the unzip fails, the zip stays
            // in the home directory until the next download replaces it.
            updateFile.delete();
        } catch (Exception e) {
            JavaAgent.logger.log(Level.ERROR, "javaagent update - unzipping to temp dir " + tempDir.getAbsolutePath() + " failed!", e);
            intimateErrToCollector("unzipping the update to temporary directory failed");
            return;
        }

        try {
            // The current conf in the agent home is the source, and the freshly unzipped conf in
            // tempDir is the one rewritten with its values.
            updateNewConfFile(apminsightHomeDir, tempDir, "apminsight.conf");
            JavaAgent.logger.info("javaagent update - new conf files are filled in with right values");
        } catch (Exception e) {
            JavaAgent.logger.log(Level.ERROR, "javaagent update - updating new conf files failed.", e);
            intimateErrToCollector("failed to update new configuration files");
            return;
        }

        // Get the directory path where apminsight-javaagent.jar is present
        File agentLocation = JavaAgentUtil.getAgentJarDirPath();
        // The jar directory can differ from the install directory, and it must be writable because
        // the AgentUpgrader built below is given it.
        if (agentLocation == null || !agentLocation.exists() || !agentLocation.canWrite()) {
            String msg = "Javaagent update couldn't proceed!! Agent location directory not exists (or) write permission disabled. ";
            msg += (agentLocation != null ? agentLocation.getAbsolutePath() : "");
            JavaAgent.logger.fatal("[AgentUpgraderService] " + msg);

            intimateErrToCollector("agent located directory not exists or write permission disabled");
            return;
        }

        // Verify the new agent against the currently installed one
        try {
            File newAgentJar = new File(tempDir, "apminsight-javaagent.jar");
            File currentAgentJar = new File(agentLocation, "apminsight-javaagent.jar");

            // A false result means the new jar's signer does not match the installed jar's signer.
            // An exception while checking is handled apart from this and reported with its own
            // message.
            if (!SecurityUtil.verifyAgentJarSignature(currentAgentJar, newAgentJar)) {
                JavaAgent.logger.fatal("[AgentUpgraderService] new agent jar signer doesn't match the currently installed agent. Aborting update.");
                intimateErrToCollector("new agent jar failed signature verification");
                return;
            }
        } catch (Exception e) {
            JavaAgent.logger.fatal("[AgentUpgraderService] unable to verify new agent jar signature.", e);
            intimateErrToCollector("unable to verify new agent jar signature");
            return;
        }

        // The run ends by registering the upgrader on the JavaAgent singleton. This service itself
        // replaces no files.
        AgentUpgrader upgrader = new AgentUpgrader(apminsightHomeDir, tempDir, agentLocation);
        JavaAgent.getInstance().setAgentUpgrader(upgrader);
    }

    /**
     * Asks each configured APM host in turn for update details, then downloads the zip those
     * details point to into destDir as UPDATE_FILE_NAME. If the details include a checksum URL, it
     * also checks the file's SHA-256. It throws when no host answers 200, when the file is under
     * the size floor, or when the checksum does not match.
     */
    private void downloadUpdate(File destDir) throws Exception {
        CloseableHttpClient client = JavaAgent.getInstance().getAgentService().getHttpClient();
        CloseableHttpResponse response = null;
        String checksumUrl = null;
        boolean isCompleteFailure = true;
        String connectedApmhost = "";
        // Hosts are tried in config order. A non-200 reply is closed and skipped, and an exception
        // is logged before the next host is tried. The first 200 stops the loop and leaves its
        // response open for the JSON read below.
        for (String apmhost : agentConfig.getAPMHost()) {
            try {
                HttpPost request = new HttpPost(getAgentUpdateDownloadUrl(apmhost));
                StringEntity json = new StringEntity(JSONValue.toJSONString(new LinkedHashMap<Object,Object>(){{
                    put("type","Java");
                    put("status-code",AgentUpgradeStatusCode.AGENT_REQUEST.name());
                }}), ContentType.APPLICATION_JSON);
                request.setEntity(json);
                // The cluster-name header is sent only when the service reports a value above -1.
                if (JavaAgent.getInstance().getAgentService().getS247ClusterNameHeader() > -1) {
                    request.setHeader("s247cn", JavaAgent.getInstance().getAgentService().getS247ClusterNameHeader());
                }
                JavaAgent.logger.log(LoggingConstants.AUDIT, "Payload being sent for agent update request: {} \n", json);
                // The logged URI has the license.key value masked up to the next '&', so the key
                // does not reach the logs.
                JavaAgent.logger.info("Executing url: " + request.getUri().toString().replaceAll("license.key=[^&]+", "license.key=**"));
                response = client.execute(request);
                if (response.getCode() != 200) {
                    JavaAgent.logger.warn(MessageFormat.format("HttpException:Message \" {0} \"received with response code {1}", response, response.getCode()));
                    response.close();
                    continue;
                }
                connectedApmhost = apmhost;
                isCompleteFailure = false;
                break;
            } catch (Throwable th) {
                JavaAgent.logger.warn("Unable to connect to our servers. Exception: " + th.getMessage());
            }
        }
        if (isCompleteFailure) {
            Exception e = new Exception("All endpoints failed, aborting agent update.");
            JavaAgent.logger.warn(e.getMessage());
            throw e;
        }
        try {
            Map data;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
                // The reply must be a JSON object whose "data" object carries "download_url" and
                // may carry "checksum_url". A different shape fails here with a cast or null error
                // and is rethrown.
                data = (Map) new JSONParser().parse(in);
            }
            checksumUrl = (String)((Map) data.get("data")).get("checksum_url");
            String url = (String)((Map) data.get("data")).get("download_url");
            if (JavaAgent.getInstance().getAgentConfig().isAppManagerAgent()){
                try {
                    url = connectedApmhost + new URL(url).getPath();
                    checksumUrl = connectedApmhost + new URL(checksumUrl).getPath();
                }catch (Throwable th){
                    JavaAgent.logger.warn("[Agent Upgrade - AppManager] Construction of url download/checksum not proper. Exception : "+th.getMessage());
                    throw th;
                }
            }
            HttpGet downloadRequest = new HttpGet(url);
            response = client.execute(downloadRequest);
            JavaAgent.logger.info("[AgentUpdateReceiver] Downloading new version from " + url);
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "Unable to download new agent version", e);
            throw e;
        }
        File file = new File(destDir, UPDATE_FILE_NAME);
        // Any earlier file of the same name is removed first, so the stream below writes into a
        // fresh, empty file.
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        InputStream is = response.getEntity().getContent();
        try {
            int read = 0;
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            // Copies in 1024-byte chunks until read returns -1 at end of stream. Both streams are
            // closed in finally, even if a write fails.
            while ((read = is.read(buffer)) > 0) {
                fos.write(buffer,0,read);
            }
        }
        finally {
            is.close();
            fos.close();
        }

        long updateFileLengthInMB = JavaAgentUtil.convertBytesToMB(file.length());
        JavaAgent.logger.info("javaagent update - update file: " + file.getName() + " of size " + updateFileLengthInMB + "mb saved.");
        // The size floor catches truncated or error-page downloads. A file that converts to 3 MB
        // is rejected, and one that converts to 4 MB passes.
        if (updateFileLengthInMB < UPDATE_FILE_MIN_SIZE_IN_MB) {
            throw new FatalException("downloaded agent file size less than expected size. Received file of size: " + updateFileLengthInMB + "MB");
        }
        // With no checksum URL in the reply, the file is accepted on size alone.
        if (!StringUtils.isEmptyString(checksumUrl)) {
            HttpGet httpGet = new HttpGet(checksumUrl);
            JavaAgent.logger.debug("Verifying checksum of downloaded agent jar from {}", checksumUrl);
            response = client.execute(httpGet);
            // The checksum response body is trimmed before comparison, so a trailing newline from
            // the server does not cause a mismatch.
            final String hash = EntityUtils.toString(response.getEntity()).trim();
            if (!SecurityUtil.verifySHA256Checksum(file, hash)) {
                JavaAgent.logger.warn("Javaagent Update - file SHA256 verification failed. Aborting agent update");
                throw new RuntimeException("SHA256 checksum validation failed. Agent update aborted");
            }
            JavaAgent.logger.debug("Checksum verification successful for the newly downloaded update");
        }
    }

    @Override
    public boolean abortTask() {
        return false;
    }

    /**
     * If the source conf does not exist, it returns without change and the new conf keeps its
     * shipped values. Any failure while rewriting is logged and rethrown as a RuntimeException,
     * which runTask reports as a conf update failure.
     */
    public static void updateNewConfFile(File confSourceDir, File confDestDir, String confFileName) {
        try {
            File source = new File(confSourceDir, confFileName);
            if (!source.exists()) {
                return;
            }
            File dest = new File(confDestDir, confFileName);
            FileUtil.refillPropertiesFile(dest, Utils.getContentAsProps(source), true);
        } catch (Exception e) {
            JavaAgent.logger.warn("Error while copying keys to new conf file", e);
            throw new RuntimeException("Error while copying keys to new conf file", e);
        }
    }

    /**
     * The only place the shared flag is cleared. Both collector-notify methods call it after a
     * successful send.
     */
    public static void resetDownloadInProgressFlag() {
        updateFileDownloadInProgress = false;
        JavaAgent.logger.info("AgentUpgraderService - downloadInProgressFlag resetted.");
    }

    /**
     * Makes up to MAX_RETRY_COLLECTOR attempts to post an ERROR_OCCURRED status with the message
     * to the "downloadupdate" endpoint. It waits 3 seconds after each failed attempt, including
     * the last. An interrupt during the wait is swallowed, and the loop goes on.
     */
    public static void intimateErrToCollector(String errMessage) {
        short retry=1;
        while (retry <= MAX_RETRY_COLLECTOR) {
            try {
                JavaAgent.getInstance().getAgentService().sendDataToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "downloadupdate", new LinkedHashMap<Object, Object>() {{
                    put("type", "Java");
                    put("status-code", AgentUpgradeStatusCode.ERROR_OCCURRED.name());
                    put("status-message", errMessage);
                }});
                // Reached only after a send that did not throw. If all three attempts fail, the
                // flag stays set and later runs are refused.
                resetDownloadInProgressFlag();
                return;
            } catch (Exception e) {
                JavaAgent.logger.log(Level.FATAL, "couldn't able to intimate upgrade fail error to collector. Retrying(" + retry + '/' + MAX_RETRY_COLLECTOR + ") AgentUpgraderService downloadInProgressFlag not reset.", e);
                try {
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException ignored) {
                }
            }
            retry++;
        }
    }

    /**
     * Sends DOWNLOAD_SUCCESS to the same endpoint with up to three attempts. Unlike the error
     * path, it retries at once with no pause between attempts.
     */
    public static void intimateUpdateFileDownloadSuccessToCollector() {
        short retry = 1;
        while (retry <= MAX_RETRY_COLLECTOR) {
            try {
                JavaAgent.getInstance().getAgentService().sendDataToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "downloadupdate", new LinkedHashMap<Object,Object>(){{
                    put("type","Java");
                    put("status-code",AgentUpgradeStatusCode.DOWNLOAD_SUCCESS.name());
                }});
                resetDownloadInProgressFlag();
                return;
            } catch (Exception e) {
                JavaAgent.logger.log(Level.WARN, "couldn't able to intimate collector about update file successful download. Retrying(" + retry + '/' + MAX_RETRY_COLLECTOR + ") AgentUpgraderService downloadInProgressFlag not reset.", e);
            }
            retry++;
        }
    }
}

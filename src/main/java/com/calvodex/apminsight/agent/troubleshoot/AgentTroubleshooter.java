/*
 * Runs a fixed series of command-line checks on an installed agent directory and prints an OK or
 * FAILED status for each. The constructor loads apminsight.conf once into memory, and every later
 * check reads settings from that copy. troubleshoot() first requires the agent jar to be present.
 * It then checks directory permissions, the license key, the recorded agent state and HTTP
 * reachability of the collector, in that order. On request it finally zips the matching config,
 * info and log files into a diagnostics archive inside the agent directory.
 */
package com.calvodex.apminsight.agent.troubleshoot;

import com.calvodex.apminsight.agent.AgentState;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.communication.ProxyConfig;
import com.calvodex.apminsight.agent.communication.http.HttpClientBuilder;
import com.calvodex.apminsight.agent.communication.http.HttpConfig;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.SecurityUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AgentTroubleshooter implements JavaAgentConstants {

    /**
     * Directory that every check and the archive resolve their files against.
     */
    private File agentDir;
    /**
     * Settings read from apminsight.conf when the object is built; an empty Properties if loading
     * failed, so lookups return null instead of throwing.
     */
    private Properties agentConf = null;

    /**
     * MessageFormat pattern; {0} is replaced by OK or FAILED.
     */
    private static final String STATUS = "STATUS: {0}";
    private static final String OK = "OK";
    private static final String FAILED = "FAILED";

    private static final String DIAGNOSTICS_FILENAME_PREFIX = "apminsight-diagnostics-";

    public AgentTroubleshooter(String agentDir) {
        try {
            this.agentDir =  new File(agentDir);
        } catch (Throwable th) {
            // Fallback so agentDir is never null and later File calls on it do not throw.
            this.agentDir = new File("");
        }

        try {
            agentConf =  Utils.getContentAsProps(new File(agentDir, "apminsight.conf"));
        } catch (Throwable th) {
            agentConf = new Properties();
        }
    }

    /**
     * Each check catches its own expected errors, so one failure still lets the remaining checks
     * run; anything else is caught below and ends the run. Only the license result changes the
     * flow; the other checks just print their status.
     */
    public void troubleshoot(boolean createDiagnosticsFile) {
        try {
            File agentJarFile = new File(agentDir, "apminsight-javaagent.jar");

            // Without the jar there is no agent to inspect, so every other check is skipped.
            if (!agentJarFile.exists()) {
                JavaAgentUtil.print("The current directory does not contain the agent jar. " + agentDir.getAbsolutePath());
                JavaAgentUtil.print("Unable to troubleshoot the agent. Quitting...");
                return;
            }

            checkRWPermissions();
            boolean isLicensePresent = checkLicenseKey();
            //encrypting the prop data
            if(isLicensePresent){
                try{
                    JavaAgentUtil.encryptSensitiveData(new File(agentDir, "apminsight.conf"));
                } catch (Exception e) {
                    //ignore
                }
            }

            checkAgentState();
            checkNetworkConnectivity();

            if (createDiagnosticsFile) {
                zipAgentDirectory();
            }
        } catch (Throwable th) {
            JavaAgentUtil.print("Encountered error during troubleshooting. Quitting.." +  th);
        }
    }

    private boolean checkRWPermissions() {
        JavaAgentUtil.print("\nChecking Read/Write permissions for agent directory...");
        boolean isPassed = false;

        // Passes only when the directory itself is both readable and writable; its contents are
        // not checked.
        if (agentDir.canRead() && agentDir.canWrite()) {
            JavaAgentUtil.print(MessageFormat.format(STATUS, OK));
            isPassed = true;
        } else {
            JavaAgentUtil.print("Provide full RW permissions for the agent directory & its contents");
            JavaAgentUtil.print(MessageFormat.format(STATUS, FAILED));
        }

        JavaAgentUtil.print("Note: Kindly make sure the user running the app server has R/W permissions over the agent directory");
        return isPassed;
    }

    private boolean checkLicenseKey() {

        JavaAgentUtil.print("\nChecking the license key in apminsight.conf file...");

        try {
            String license = agentConf.getProperty("license.key");
            // A missing license.key and a blank one both fall through to FAILED.
            if (!StringUtils.isEmptyString(license)) {
                JavaAgentUtil.print(MessageFormat.format(STATUS, OK));
                return true;
            } else {
                JavaAgentUtil.print("Specify the license key in apminsight.conf file");
            }
        } catch (Exception e) {
            JavaAgentUtil.print("Error occurred while inspecting apminsight.conf file.\n" + e);
        }

        JavaAgentUtil.print(MessageFormat.format(STATUS, FAILED));
        return false;
    }

    private boolean checkAgentState() {

        JavaAgentUtil.print("\nChecking agent state...");

        boolean isOK = false;
        try {
            File infoFile = new File(agentDir, "apminsight.info");
            // With no info file there is no recorded state to object to, so the check passes.
            if (infoFile.exists()) {
                Properties info = Utils.getContentAsProps(infoFile);

                String state = info.getProperty("agent.state");
                // Only UNMANAGED, MAINTENANCE and DELETED fail. A missing agent.state or any other
                // value counts as OK.
                if (AgentState.UNMANAGED.toString().equals(state)) {
                    JavaAgentUtil.print("Agent is in UNMANAGED(suspended) state. Activate the agent from APM Insight web console");
                } else if (AgentState.MAINTENANCE.toString().equals(state)) {
                    JavaAgentUtil.print("Agent is in MAINTENANCE state. Activate the agent from APM Insight web console");
                } else if (AgentState.DELETED.toString().equals(state)) {
                    JavaAgentUtil.print("Agent is in DELETED state.\nTo activate this agent, delete " + infoFile.getName() +
                            " and restart the app server");
                } else {
                    isOK = true;
                }
            } else {
                isOK = true;
            }

        } catch (IOException e) {
            JavaAgentUtil.print("Error occurred while inspecting agent state.\n" + e);
        }

        JavaAgentUtil.print(MessageFormat.format(STATUS, isOK ? OK : FAILED));
        return isOK;
    }


    private boolean checkNetworkConnectivity() {

        JavaAgentUtil.print("\nChecking network connectivity...");

        try {
            String url = agentConf.getProperty("apm.host");

            // Without apm.host, the collector domain comes from the data center that JavaAgentUtil
            // derives from the license key. The key is decrypted first; if that throws, the stored
            // value is used as is.
            if (url == null) {
                String licenseKeyfromConf = agentConf.getProperty("license.key");
                try {
                    licenseKeyfromConf = SecurityUtil.decryptString(licenseKeyfromConf,null,null);
                } catch (Exception e){
                    //ignore;
                }
                url = JavaAgentUtil.getDataCenter(licenseKeyfromConf).getCollectorDomain();
            } else {
                if (agentConf.getProperty("apm.port") != null) {
                    boolean isHttps = Boolean.parseBoolean(agentConf.getProperty("apm.protocol.https"));
                    url = ((isHttps) ? "https://" : "http://") + url + ":" +
                            agentConf.getProperty("apm.port");
                }
            }


            HttpClientBuilder builder = new HttpClientBuilder().setHttpConfig(new HttpConfig(5, 20));
            String behindProxy = agentConf.getProperty("behind.proxy");
            // A missing or non-"true" behind.proxy means the connection is made directly.
            boolean isProxySet = (behindProxy == null) ? false : Boolean.parseBoolean(behindProxy);

            if (isProxySet) {
                JavaAgentUtil.print("Connecting via proxy...");
                String pswd = agentConf.getProperty("proxy.auth.password", "");
                try {
                    // The proxy password is decrypted using the decrypted license key. A null
                    // result keeps the stored value, and an exception drops the proxy settings so
                    // the request is made without a proxy.
                    String plainText = SecurityUtil.decryptString (pswd,SecurityUtil.decryptString(agentConf.getProperty("license.key"),null,null), null);
                    pswd = (plainText == null)?pswd:plainText;
                    builder.setProxyConfig(new ProxyConfig(agentConf.getProperty("proxy.server.host"), agentConf.getProperty("proxy.server.port"),
                            agentConf.getProperty("proxy.auth.username", ""), pswd));
                } catch (Exception e) {
                    JavaAgentUtil.print(e.getMessage()+" Ignoring proxy details");
                }
            }

            JavaAgentUtil.print("Connecting to " + url + " ...");
            CloseableHttpClient client = builder.build();
            HttpGet request = new HttpGet(url);
            int response;
            try {
                // The status code is read before the finally block closes the client.
                response = client.execute(request).getCode();
            } finally {
                try {
                    // Closing the client also releases the response's connection, on every path.
                    client.close();
                } catch (Exception e) {
                    //Ignore
                }
            }

            JavaAgentUtil.print("HTTP Status Code: " + response);

            // Only 200 passes; redirects and every other code are reported as FAILED after
            // printing the code.
            if (response == 200) {
                JavaAgentUtil.print(MessageFormat.format(STATUS, OK));
                return true;
            }
        } catch (Exception e) {
            JavaAgentUtil.print("Error occurred while checking connectivity.\n" + e);
        }

        JavaAgentUtil.print(MessageFormat.format(STATUS, FAILED));
        return false;
    }


    private boolean zipAgentDirectory() {
        JavaAgentUtil.print("\nGenerating diagnostics file...");
        ZipOutputStream zipOutStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // The name carries a 14-digit local timestamp, so runs in different seconds write
            // different archives.
            String fileName = DIAGNOSTICS_FILENAME_PREFIX + dateFormat.format(new Date()).toString() + ".zip";
            File logDir = null;
            String logDirPath = agentConf.getProperty("apminsight.log.dir");
            if (logDirPath != null) {
                logDir = new File(logDirPath);
            }
            // The log directory is null when apminsight.log.dir is unset; the loop below skips
            // null entries.
            File[] dirsToZip = new File[]{agentDir, logDir};
            File zipfile = new File(agentDir, fileName);

            fileOutputStream = new FileOutputStream(zipfile);
            zipOutStream = new ZipOutputStream(fileOutputStream);

            final FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // matches() must cover the whole name, so this accepts names such as
                    // apminsight.log, any name ending in conf, and exactly apminsight.info.
                    if (name.matches("apminsight.*.log.*|.*.conf|apminsight.info")) {
                        return true;
                    }
                    return false;
                }
            };

            for (File dir : dirsToZip) {
                if (dir != null) {
                    // Each directory's own name becomes the top folder for its entries inside the
                    // zip.
                    addDirectoryToZip(dir, dir.getName(), zipOutStream, filter);
                    zipOutStream.flush();
                }
            }

            JavaAgentUtil.print("Agent diagnostics file generated.");
            JavaAgentUtil.print(zipfile.getAbsolutePath());
            JavaAgentUtil.print("Send the diagnostics zip to our support team for further assistance.");
        } catch (IOException e) {
            JavaAgentUtil.print("Error occurred while generating agent diagnostics file.\n" + e);
        } finally {
            try {
                if(zipOutStream != null) {
                    // Closing the ZipOutputStream first writes the archive's central directory;
                    // without it the zip would be incomplete.
                    zipOutStream.close();
                }
                if(fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Throwable th) {
                JavaAgentUtil.print("Error closing the diagnostics archive. " + th);
            }
        }
        // The result is false on both the success and the error path.
        return false;
    }

    /**
     * Walks dir depth-first. Subdirectories are always entered, and the filter is applied only to
     * file names. Each accepted file is stored under basePath plus a slash-separated relative
     * path.
     */
    private void addDirectoryToZip(File dir, String basePath, ZipOutputStream zipOut, FilenameFilter filter)
            throws IOException {
        File[] files = dir.listFiles();

        // listFiles returns null when dir is not a directory or cannot be listed, which leaves
        // that branch out of the archive silently.
        if (files == null) {
            return;
        }

        for (File file : files) {
            String entryName = basePath + "/" + file.getName();

            if (file.isDirectory()) {
                // If it's a directory, recursively add its contents to the zip file
                addDirectoryToZip(file, entryName, zipOut, filter);
            } else {
                if (filter.accept(dir, file.getName())) {
                    // If it's an accepted file, add it to the zip file
                    ZipEntry entry = new ZipEntry(entryName);
                    zipOut.putNextEntry(entry);

                    FileInputStream inputStream = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 only at end of file, so a zero-length read just writes
                        // nothing and the loop continues.
                        while ((length = inputStream.read(buffer)) >= 0) {
                            zipOut.write(buffer, 0, length);
                        }
                    } finally {
                        // Closed in finally so a failed write does not leak the file handle.
                        inputStream.close();
                    }

                    zipOut.closeEntry();
                }
            }
        }

    }
}

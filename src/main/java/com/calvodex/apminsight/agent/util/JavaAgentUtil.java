package com.calvodex.apminsight.agent.util;

import com.calvodex.apminsight.agent.DataCenter;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.org.json.simple.JSONValue;

import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers of the agent's start and command line. Nothing here logs through the agent logger,
 * which does not exist yet when these run, or at all on the command line.
 */
public final class JavaAgentUtil {

    /**
     * The standard output as it was when the agent started, before an application could replace
     * System.out.
     */
    private static final PrintStream DEFAULT_PRINT_STREAM = System.out;

    private static String jvmProcessId;

    private JavaAgentUtil() {
    }

    public static void print(String message) {
        DEFAULT_PRINT_STREAM.println(message);
    }

    public static PrintStream getDefaultPrintStream() {
        return DEFAULT_PRINT_STREAM;
    }

    /**
     * The process id, from the runtime name "pid@host".
     */
    public static String getJvmProcessId() {
        if (jvmProcessId == null) {
            jvmProcessId = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        }
        return jvmProcessId;
    }

    /**
     * The directory set by the system property apminsight.home, else the directory of the agent
     * jar. Null when neither can be found.
     */
    public static File getAgentInstallDirectory() {
        String home = System.getProperty(JavaAgentConstants.APMINSIGHT_HOME);
        if (!StringUtils.isEmptyString(home)) {
            return new File(home).getAbsoluteFile();
        }
        return getAgentJarDirPath();
    }

    /**
     * The directory that holds apminsight-javaagent.jar (or, when the agent runs from a class
     * directory, the parent of that directory). The agent jar is on the boot class path, where
     * classes have no code source, so the jar is found from the URL of the JavaAgent class file.
     */
    public static File getAgentJarDirPath() {
        try {
            String classFile = JavaAgent.class.getName().replace('.', '/') + ".class";
            URL url = ClassLoader.getSystemResource(classFile);
            if (url == null) {
                return null;
            }
            String location = url.toString();
            File source;
            if (location.startsWith("jar:")) {
                source = new File(new URI(location.substring("jar:".length(), location.indexOf("!/"))));
            } else {
                source = new File(new URI(location.substring(0, location.length() - classFile.length())));
            }
            return source.getAbsoluteFile().getParentFile();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The data center named by the part of the license key before its first '_' (e.g. "eu_..."
     * gives EU), in any case. Any other key gives US.
     */
    public static DataCenter getDataCenter(String licenseKey) {
        if (licenseKey != null && licenseKey.indexOf('_') > 0) {
            String prefix = licenseKey.substring(0, licenseKey.indexOf('_'));
            for (DataCenter dataCenter : DataCenter.values()) {
                if (dataCenter.name().equalsIgnoreCase(prefix)) {
                    return dataCenter;
                }
            }
        }
        return DataCenter.US;
    }

    /**
     * Encrypts in place the plain license.key and proxy.auth.password of the conf file (the
     * password with the plain license key as key material, as the agent decrypts it) and leaves
     * the file readable by its owner alone. Values already encrypted stay as they are, and a conf
     * with nothing to encrypt is not rewritten.
     */
    public static void encryptSensitiveData(File confFile) throws Exception {
        if (confFile == null || !confFile.exists()) {
            return;
        }
        Properties props = Utils.getContentAsProps(confFile);
        Map<String, String> encrypted = new HashMap<String, String>();
        String licenseKey = StringUtils.efficientTrim(props.getProperty("license.key"));
        if (!StringUtils.isEmptyString(licenseKey)) {
            if (SecurityUtil.isEncrypted(licenseKey)) {
                licenseKey = SecurityUtil.decryptString(licenseKey, null, null);
            } else {
                encrypted.put("license.key", SecurityUtil.encryptString(licenseKey, null, null));
            }
        }
        String password = props.getProperty("proxy.auth.password");
        if (!StringUtils.isEmptyString(password) && !SecurityUtil.isEncrypted(password) && !StringUtils.isEmptyString(licenseKey)) {
            encrypted.put("proxy.auth.password", SecurityUtil.encryptString(password, licenseKey, null));
        }
        if (!encrypted.isEmpty()) {
            FileUtil.refillPropertiesFile(confFile, encrypted, false);
            FileUtil.changePermissions(confFile);
        }
    }

    public static long convertBytesToMB(long bytes) {
        return bytes / (1024L * 1024L);
    }

    public static boolean isIBMJava() {
        String vendor = System.getProperty("java.vendor", "") + " " + System.getProperty("java.vm.vendor", "");
        return vendor.contains("IBM");
    }

    /**
     * The list as JSON.
     */
    public static String listToString(List list) {
        try {
            StringWriter writer = new StringWriter();
            JSONValue.writeJSONString(list, writer);
            return writer.toString();
        } catch (Exception e) {
            return String.valueOf(list);
        }
    }
}

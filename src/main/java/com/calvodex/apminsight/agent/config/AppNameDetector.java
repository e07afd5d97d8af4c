/*
 * Works out an application name for the agent, first from platform environment variables, then
 * from framework properties and the jar in the JVM start command. identifyAppName returns an empty
 * string when nothing is found; setAppNamefromReqURL can later fill the name from a supplied
 * domain, the app server or a generated name. Parsing the jar name and the Spring active profile
 * can also record a "profile" tag in a shared static map that getIdentifiedTags exposes.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.jvm.EnvironmentIdentifier;
import com.calvodex.apminsight.agent.jvm.HostEnvIdentifier;
import com.calvodex.apminsight.agent.util.HostNameUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class AppNameDetector implements JavaAgentConstants {

    /**
     * Plain HashMap shared by all callers; the jar-derived profile uses putIfAbsent while the
     * Spring active profile uses put, so the Spring value wins whichever runs first.
     */
    private static Map<String, String> identifiedTags = new HashMap<String, String>();

    /**
     * Identifies Application name based on available environments and frameworks
     * 
     * @return appname
     */
    public static String identifyAppName() {
        // Environment-derived names take precedence; frameworks are consulted only when the
        // platform lookup yields an empty name.
        String identifiedAppName = getAppNameFromEnvs();
        if (!StringUtils.isEmptyString(identifiedAppName)) {
            return identifiedAppName;
        }
        identifiedAppName = getAppNamefromFrameworks();
        if (!StringUtils.isEmptyString(identifiedAppName)) {
            return identifiedAppName;
        }
        return "";
    }

    /**
     * Based on availble environment variables, type of the platform is identified
     * and return the proper application name.
     * 
     * @return appname if found else empty
     */
    private static String getAppNameFromEnvs() {
        String envAppName = "";
        if (HostEnvIdentifier.getActualHostType().equals("KUBERNETES")) {
            envAppName = System.getenv("APMINSIGHT_ENV_WORKLOAD_NAME");
            if (!StringUtils.isEmptyString(envAppName)) {
                return envAppName;
            }
            String podName = System.getenv("HOSTNAME");
            List<Integer> hyphenIndices = new ArrayList<>();
            for (int i = 0; i < podName.length(); i++) {
                if (podName.charAt(i) == '-') {
                    hyphenIndices.add(i);
                }
            }
            // The last two hyphen-separated segments are dropped: "orders-api-7d9f8c-x2k4q"
            // becomes "orders-api", while a name with two or fewer hyphens, such as "web-x2k4q",
            // is kept whole.
            envAppName = (hyphenIndices.size() <= 2) ? podName
                    : podName.substring(0, hyphenIndices.get(hyphenIndices.size() - 2));
        } else if (HostEnvIdentifier.getActualHostType().equals("AZURE")) {
            envAppName = System.getenv("APPSETTING_WEBSITE_SITE_NAME");
            // APPSETTING_WEBSITE_SITE_NAME is preferred; WEBSITE_SITE_NAME is read only when it is
            // unset.
            envAppName = envAppName != null ? envAppName : System.getenv("WEBSITE_SITE_NAME");
        } else if (HostEnvIdentifier.getActualHostType().equals("OPENSHIFT")) {
            envAppName = System.getenv("KUBERNETES_DEPLOYMENT_NAME");
        } else if (System.getenv("EB_APPLICATION_NAME") != null) {
            envAppName = System.getenv("EB_APPLICATION_NAME");
        }
        return envAppName;
    }

    /**
     * If the attributes are not available from the application server, this
     * appname will be suggested for the agent.
     * 
     * @return appname
     */

    public static String getAppNameFromAppServer() {
        String appServer = EnvironmentIdentifier.getAppServer().toString();
        if (!appServer.equals("UNKNOWN")) {
            // Title-cases the server name, so "TOMCAT" yields "TomcatApplication".
            appServer = Character.toUpperCase(appServer.charAt(0)) + appServer.substring(1).toLowerCase();
            return appServer + "Application";
        }
        return "";
    }

    /**
     * Identifies Application name by parsing the frame work specific environments
     * and system properties
     * 
     * @return appname
     */
    private static String getAppNamefromFrameworks() {
        try {

            StringBuilder frameAppName = new StringBuilder();
            frameAppName.append(System.getProperty("spring.application.name", ""));
            if (StringUtils.isEmptyString(frameAppName.toString())) {
                // The Quarkus system property wins over the QUARKUS_APPLICATION_NAME environment
                // variable, which is only its default.
                frameAppName.append(System.getProperty("quarkus.application.name", System.getenv().getOrDefault("QUARKUS_APPLICATION_NAME", "")));
            }
            if (StringUtils.isEmptyString(frameAppName.toString())) {
                frameAppName = new StringBuilder();
                String jvmStartCommand = System.getProperty("sun.java.command");
                if (!StringUtils.isEmptyString(jvmStartCommand)) {
                    // Only the first space-separated token ending in ".jar" is used, because the
                    // method returns from inside the loop.
                    String[] commandParts = jvmStartCommand.split(" ");
                    for (String s : commandParts) {
                        if (s.endsWith(".jar")) {
                            // both unix and windows path separators are considered
                            int lastSeparator = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
                            if (lastSeparator != -1) {
                                s = s.substring(lastSeparator + 1);
                            }
                            Set<String> releaseTypes = new HashSet<>(Arrays.asList("snapshot", "release", "final", "alpha", "beta", "rc", "patch"));
                            // Worked example: "/opt/app/orders-service-1.2.3-SNAPSHOT.jar" has
                            // lost its directory above and loses ".jar" here; "-1.2.3" is removed
                            // next, leaving "orders-service-SNAPSHOT".
                            s = s.substring(0, s.length() - 4);
                            // The pattern matches single-digit version parts only, so "-1.2.3" is
                            // removed but "-1.12.0" stays in the name.
                            s = s.replaceAll("-\\d\\.\\d\\.\\d", "");
                            int lastHiphen = s.lastIndexOf('-');
                            // A name with no hyphen, such as "app" from "app.jar", is returned
                            // whole.
                            if(lastHiphen == -1){
                                return s.replaceAll("[/\\\\]","_");
                            }
                            frameAppName.append(s.substring(0, lastHiphen));
                            String possiblyType = s.substring(lastHiphen + 1);
                            //if matched with standard identifications for tags, they have to be added to a list instead of appname
                            if (JavaAgent.getInstance().agentConfig.canIdentifyTags() && releaseTypes.contains(possiblyType.toLowerCase())) {
                                identifiedTags.putIfAbsent("profile", possiblyType);
                            } else {
                                frameAppName.append("-" + possiblyType);
                            }
                            return frameAppName.toString().replaceAll("[/\\\\]","_");
                        }
                    }
                }
            }
            return frameAppName.toString();
        } catch (Exception e) {
            // Any exception is logged and turned into an empty name, so detection does not fail.
            JavaAgent.logger.warn("Error while identifying app name from frameworks: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * 
     * If the application name is not set, it is suggested from the request domain,
     * the application server or a generated name.
     * 
     * @param domainfromreqURL
     */
    public static void setAppNamefromReqURL(String domainfromreqURL) {
        // Does nothing once a name is set, so only the first call that finds the name empty
        // assigns it.
        if (StringUtils.isEmptyString(JavaAgent.getInstance().agentConfig.getApplicationName())) {
            if (isValidDomain(domainfromreqURL)) {
                JavaAgent.getInstance().agentConfig.setApplicationName(domainfromreqURL);
            } else {
                String namefromAppServer = getAppNameFromAppServer();
                if (!StringUtils.isEmptyString(namefromAppServer)) {
                    JavaAgent.getInstance().agentConfig.setApplicationName(namefromAppServer);
                } else {
                    // Last resort: a suffix taken from the first four characters of a generated
                    // span ID.
                    JavaAgent.getInstance().agentConfig.setApplicationName("My Application_" + UUIDGenerator.generateSpanID().substring(0, 4));
                }
            }
        }
    }

    public static boolean isValidDomain(String domain) {
        String ipPattern = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
        // Rejects dotted IPv4 addresses with octets from 0 to 255, "localhost" and this host's own
        // short name or FQDN, in any letter case; every other string counts as valid.
        if (Pattern.compile(ipPattern).matcher(domain).matches() || domain.equalsIgnoreCase("localhost")
                || domain.equalsIgnoreCase(HostNameUtil.getActualHostname())
                || domain.equalsIgnoreCase(HostNameUtil.getFQDN())) {
            return false;
        }
        return true;
    }

    public static void addMonitorTagsfromSysProps() {
        String identifiedProfile = System.getProperty("spring.profiles.active", "");
        if (!StringUtils.isEmptyString(identifiedProfile)) {
            identifiedTags.put("profile", identifiedProfile);
        }
    }

    public static Map<String, String> getIdentifiedTags() {
        // Returns the live map, not a copy, so callers see later additions.
        return identifiedTags;
    }

}

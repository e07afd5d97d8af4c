/*
 * Lazily detects and caches two facts about the running JVM's environment: a host-type string and
 * an application-server kind. Each getter runs its detection only while its cached static field is
 * null, so later calls return the first result unchanged. Host-type detection is handed to
 * HostEnvIdentifier only when cloud detection is enabled in the agent config.
 */
package com.calvodex.apminsight.agent.jvm;

import com.calvodex.apminsight.agent.JavaAgent;

public class EnvironmentIdentifier {
    private static String hostType;

    public enum APP_SERVER {
        TOMCAT,
        JBOSS,
        WILDFLY,
        JETTY,
        GLASSFISH,
        WEBLOGIC,
        WEBSPHERE,
        WEBSPHERE_LIBERTY,
        RESIN,
        UNKNOWN
    }

    private static APP_SERVER appServer;
    /**
     * Stores an empty string rather than leaving null when cloud detection is off, so getHostType
     * does not repeat the config check on later calls.
     */
    private static void identifyHostType () {
        if(JavaAgent.getInstance().getAgentConfig().isCloudDetectionEnabled()) {
            hostType = HostEnvIdentifier.getHostType();
        } else {
            hostType = "";
        }
        JavaAgent.logger.info("Host Type: " + hostType);
    }

    public static String getHostType () {
        if(hostType == null) {
            identifyHostType();
        }
        return hostType;
    }

    /**
     * The first property found wins, so the order matters: a JVM with both jboss.home.dir and
     * catalina.home set is reported as JBOSS, and TOMCAT is chosen only when none of the earlier
     * keys exist.
     */
    private static void identifyAppServer () {
        if (null != System.getProperty("jboss.home.dir") || null != System.getProperty("jboss.home")) {
            appServer = APP_SERVER.JBOSS;
        }else if (null != System.getProperty("com.sun.aas.installRoot")) {
            appServer = APP_SERVER.GLASSFISH;
        }else if (null != System.getProperty("jetty.home")) {
            appServer = APP_SERVER.JETTY;
        }else if (null != System.getProperty("weblogic.home")) {
            appServer = APP_SERVER.WEBLOGIC;
        }else if (null != System.getProperty("was.install.root")) {
            appServer = APP_SERVER.WEBSPHERE;
        }else if (null != System.getProperty("wlp.install.dir")) {
            appServer = APP_SERVER.WEBSPHERE_LIBERTY;
        }else if (null != System.getProperty("resin.home")) {
            appServer = APP_SERVER.RESIN;
        }else if (null != System.getProperty("catalina.home")) {
            appServer = APP_SERVER.TOMCAT;
        } else {
            appServer = APP_SERVER.UNKNOWN;
        }
    }

    public static APP_SERVER getAppServer () {
        if(appServer == null) {
            identifyAppServer();
            // Logged only on the first call, since later calls find appServer already set.
            JavaAgent.logger.info("App Server: " + appServer.toString());
        }
        return appServer;
    }
}

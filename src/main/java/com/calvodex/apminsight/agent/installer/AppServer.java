package com.calvodex.apminsight.agent.installer;

/**
 * Application servers the command line install can set the agent up in.
 */
public enum AppServer {
    TOMCAT("Apache Tomcat") {
        @Override
        public AppServerInstaller getInstaller(String serverPath) {
            return new TomcatInstaller(serverPath);
        }
    },
    UNKNOWN("Unknown") {
        @Override
        public AppServerInstaller getInstaller(String serverPath) {
            return new AppServerInstaller() {
                @Override
                public boolean installAgent(String agentDir) {
                    return false;
                }
            };
        }
    };

    private final String serverName;

    AppServer(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * The installer that adds the agent to the server installed at serverPath.
     */
    public abstract AppServerInstaller getInstaller(String serverPath);
}

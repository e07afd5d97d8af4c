/*
 * Holds a MID server's host, port and protocol as mutable fields, and formats the host and port
 * either as a base URL or as a plain host:port string.
 */
package com.calvodex.apminsight.agent.communication;

public class MidServerConfig {

    private String midServerHost;
    private int midServerPort;
    private String protocol;

    public MidServerConfig(String midServerHost, int midServerPort, String protocol){

        this.midServerHost = midServerHost;
        this.midServerPort = midServerPort;
        this.protocol = protocol;
    }

    public String getMidServerHost() {
        return midServerHost;
    }

    public void setMidServerHost(String midServerHost) {
        this.midServerHost = midServerHost;
    }

    public int getMidServerPort() {
        return midServerPort;
    }

    public void setMidServerPort(int midServerPort) {
        this.midServerPort = midServerPort;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String toBaseURL(){
        return "http://"+midServerHost+":"+midServerPort;
    }

    @Override
    public String toString() {
        // Carries no scheme, so the same values give "mid:8080".
        return midServerHost+":"+midServerPort;
    }
}

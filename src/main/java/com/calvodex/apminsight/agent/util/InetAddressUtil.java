package com.calvodex.apminsight.agent.util;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server addresses of external calls in one form, "host/ip:port", e.g. "db.local/10.0.0.5:3306".
 * Inputs may be "host:port", "host", "/ip:port" (an InetSocketAddress without a host name), a URL,
 * a comma-separated list of servers, or an address already in that form.
 */
public class InetAddressUtil {

    /**
     * Host name to IP address, so each host is resolved once.
     */
    private static final Map<String, String> RESOLVED_HOSTS = new ConcurrentHashMap<String, String>();

    /**
     * Idempotent: an address already holding a '/' after its host is returned unchanged. Null
     * stays null.
     */
    public static String standardizeServerAddress(String address) {
        if (address == null) {
            return null;
        }
        address = address.trim();
        int schemeEnd = address.indexOf("://");
        if (schemeEnd >= 0) {
            // A URL: only its authority is kept, e.g. "tcp://mq:61616/queue" gives "mq:61616".
            address = address.substring(schemeEnd + 3);
            while (address.startsWith("/")) {
                address = address.substring(1);
            }
            int pathStart = address.indexOf('/');
            if (pathStart >= 0) {
                address = address.substring(0, pathStart);
            }
            int userInfoEnd = address.lastIndexOf('@');
            if (userInfoEnd >= 0) {
                address = address.substring(userInfoEnd + 1);
            }
        }
        // Of a list of servers, e.g. "kafka1:9092,kafka2:9092", the first is kept.
        int listEnd = address.indexOf(',');
        if (listEnd >= 0) {
            address = address.substring(0, listEnd).trim();
        }
        if (address.indexOf('/') > 0 || address.length() == 0) {
            return address;
        }
        if (address.startsWith("/")) {
            address = address.substring(1);
        }
        String host = getHostName(address);
        int port = getPort(address);
        String ip = RESOLVED_HOSTS.get(host);
        if (ip == null) {
            try {
                ip = InetAddress.getByName(host).getHostAddress();
            } catch (Exception e) {
                ip = host;
            }
            RESOLVED_HOSTS.put(host, ip);
        }
        return host + "/" + ip + (port > 0 ? ":" + port : "");
    }

    /**
     * @return the port after the last ':', or -1 when there is none
     */
    public static int getPort(String address) {
        if (address == null) {
            return -1;
        }
        int index = address.lastIndexOf(':');
        // The colons of a bracketed IPv6 address are not a port separator.
        if (index < 0 || address.lastIndexOf(']') > index) {
            return -1;
        }
        try {
            return Integer.parseInt(address.substring(index + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return the host part: before the '/' of a standardized address, otherwise before the port
     */
    public static String getHostName(String address) {
        if (address == null) {
            return null;
        }
        int index = address.indexOf('/');
        if (index >= 0) {
            return address.substring(0, index);
        }
        return getPort(address) > 0 || address.endsWith(":") ? address.substring(0, address.lastIndexOf(':')) : address;
    }
}

package com.calvodex.apminsight.agent.installer;

import java.io.File;

/**
 * Tells which application server is installed in a directory, from its files.
 */
public final class AppServerIdentifier {

    private AppServerIdentifier() {
    }

    public static AppServer identify(String serverPath) {
        File bin = new File(serverPath, "bin");
        if (new File(bin, "catalina.sh").isFile() || new File(bin, "catalina.bat").isFile()) {
            return AppServer.TOMCAT;
        }
        return AppServer.UNKNOWN;
    }
}

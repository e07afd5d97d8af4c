package com.calvodex.apminsight.agent.installer;

import com.calvodex.apminsight.agent.util.JavaAgentUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Adds the agent to Tomcat's CATALINA_OPTS in bin/setenv.sh (and bin/setenv.bat on Windows
 * installations), which catalina.sh and catalina.bat read at start. The files are created when
 * absent; a file that already names the agent jar is left as it is.
 */
class TomcatInstaller implements AppServerInstaller {

    private static final String AGENT_JAR = "apminsight-javaagent.jar";

    private final File binDir;

    TomcatInstaller(String serverPath) {
        this.binDir = new File(serverPath, "bin");
    }

    @Override
    public boolean installAgent(String agentDir) {
        String agentJar = agentDir + "/" + AGENT_JAR;
        boolean installed = false;
        try {
            if (new File(binDir, "catalina.sh").isFile()) {
                installed = addLine(new File(binDir, "setenv.sh"), "CATALINA_OPTS=\"$CATALINA_OPTS -javaagent:" + agentJar + "\"");
            }
            if (new File(binDir, "catalina.bat").isFile()) {
                installed = addLine(new File(binDir, "setenv.bat"), "set \"CATALINA_OPTS=%CATALINA_OPTS% -javaagent:" + agentJar + "\"") || installed;
            }
        } catch (IOException e) {
            JavaAgentUtil.print("\nUnable to update the Tomcat start options in " + binDir.getAbsolutePath() + ": " + e.getMessage());
            return false;
        }
        return installed;
    }

    /**
     * Appends the line to the script unless the script already names the agent jar.
     */
    private static boolean addLine(File script, String line) throws IOException {
        if (script.isFile() && new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).contains(AGENT_JAR)) {
            JavaAgentUtil.print("\nThe agent is already added in " + script.getAbsolutePath());
            return true;
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(script, true), StandardCharsets.UTF_8);
        try {
            out.write(System.lineSeparator() + line + System.lineSeparator());
        } finally {
            out.close();
        }
        JavaAgentUtil.print("\nAgent added to " + script.getAbsolutePath());
        return true;
    }
}

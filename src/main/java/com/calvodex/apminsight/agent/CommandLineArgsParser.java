/*
 * Turns the agent jar's command-line arguments into one action: printing help or the version,
 * attaching the agent jar to a running JVM by process id, or running the install or troubleshoot
 * operation. parse first reads the arguments against the union of every option set and checks -h,
 * -v and -start in that order. It then takes the first non-option argument as the operation name,
 * re-parses the arguments against that operation's own options and dispatches. Both operations
 * receive the folder holding the jar this class was loaded from as the agent directory. parse
 * catches every Throwable and answers with a message and help text instead of throwing.
 */
package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.installer.AppServer;
import com.calvodex.apminsight.agent.installer.AppServerIdentifier;
import com.calvodex.apminsight.agent.logging.LoggingConstants;
import com.calvodex.apminsight.agent.troubleshoot.AgentTroubleshooter;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.commons.cli.CommandLine;
import com.calvodex.org.apache.commons.cli.CommandLineParser;
import com.calvodex.org.apache.commons.cli.DefaultParser;
import com.calvodex.org.apache.commons.cli.HelpFormatter;
import com.calvodex.org.apache.commons.cli.Option;
import com.calvodex.org.apache.commons.cli.Options;
import com.calvodex.org.apache.commons.cli.ParseException;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * Holds no instance fields; its tables are static and filled once when the class loads.
 */
public final class CommandLineArgsParser implements JavaAgentConstants, LoggingConstants {
    private static final String CMDLINE_SYNTAX_PREFIX = "java -jar apminsight-javaagent.jar ";
    private static final String INSTALL_OPERATION = "install";
    private static final String TROUBLESHOOT_OPERATION = "troubleshoot";
    private static final String FILE_SEPARATOR = File.separator;
    /**
     * Maps each operation name to the options it accepts, and is also the source for the merged
     * option set and the operation list in the general help.
     */
    private static final Map<String, Options> OPERATIONS = new HashMap<>();
    /**
     * Must hold a key for every key in OPERATIONS, since printHelp looks descriptions up by those
     * names and would print null for a missing one.
     */
    private static final Map<String, String> OPERATION_DESCRIPTION;

    static {
        // OPERATIONS is initialized at its declaration, which runs before this block, so these
        // puts land in an existing map.
        OPERATIONS.put(INSTALL_OPERATION, getInstallOptions());
        OPERATIONS.put(TROUBLESHOOT_OPERATION, getTroubleshootOptions());

        OPERATION_DESCRIPTION = new HashMap<>();
        OPERATION_DESCRIPTION.put(INSTALL_OPERATION, "Installs the Java agent in the specified server directory");
        OPERATION_DESCRIPTION.put(TROUBLESHOOT_OPERATION, "Troubleshoots the agent installation and configurations");
    }

    public void parse(String[] args) {
        try {
            CommandLineParser parser = new DefaultParser();
            // The first pass accepts any known option, whichever operation follows, because it
            // uses every operation's options plus the general ones.
            CommandLine cmdLine = parser.parse(getAllOptions(), args);
            List<String> argsList = cmdLine.getArgList();
            // The first leftover non-option argument names the operation; with none it stays null.
            String operation = (argsList.size() > 0 ? argsList.get(0) : null);

            // Help is checked before everything else, so an operation followed by -h prints only
            // that operation's options.
            if (cmdLine.hasOption('h')) {
                printHelp(operation);
                return;
            }
            if (cmdLine.hasOption('v')) {
                printAgentVersion();
                return;
            }

            // -start carries the target process id as its value; the other start options are
            // packed into one agent argument string.
            if (cmdLine.hasOption("start")) {
                String allStartOptions = parseStartOptions(cmdLine);
                attachAgent(cmdLine.getOptionValue("start"), allStartOptions.trim());
                return;
            }

            if (operation == null) {
                JavaAgentUtil.print("Invalid Option...");
                printHelp();
                return;
            }

            // An unknown operation name yields null here and falls through to the help call below.
            Options options = OPERATIONS.get(operation);
            if (options != null) {
                String agentDir;
                try {
                    // getAgentPath returns null when the jar location can't be read, and new
                    // File(null) then throws NullPointerException, so the catch falls back to the
                    // working directory.
                    agentDir = new File(getAgentPath()).getParent();
                } catch (Throwable th) {
                    agentDir = new File("").getAbsolutePath();
                }
                // Backslashes become forward slashes, so C:\apm\agent turns into C:/apm/agent.
                agentDir = agentDir.replaceAll("\\\\", "/");
                // The second pass uses only this operation's options, so an option outside that
                // set, such as -lk after install, makes DefaultParser throw ParseException into
                // the catch below.
                cmdLine = parser.parse(options, args);
                if (operation.equals(INSTALL_OPERATION)) {
                    installAgent(cmdLine, agentDir);
                } else if (operation.equals(TROUBLESHOOT_OPERATION)) {
                    troubleshootAgent(cmdLine, agentDir);
                }
                return;
            }
            // Reached only for an operation name that has no option set.
            printHelp(operation);
        } catch (ParseException e) {
            // Unknown options and missing option values from either pass end here; any other
            // Throwable, such as one from the troubleshooter, ends in the next catch.
            JavaAgentUtil.print("Error parsing arguments...");
            printHelp();
        } catch (Throwable th) {
            JavaAgentUtil.print("Invalid arguments...");
            printHelp();
        }
    }

    /**
     * serverPath starts as the agent directory and is replaced by -p only when that path is an
     * existing directory; an invalid -p value just prints a notice and the install continues. The
     * -k key is written before the server is identified, so it stays in the conf file even if
     * identification fails.
     */
    private void installAgent(CommandLine cmdLine, String agentDir) {
        JavaAgentUtil.print("\nInstalling APM Insight Java agent ...");
        String serverPath = agentDir;
        try {
            if (cmdLine.hasOption('p')) {
                File file = new File(cmdLine.getOptionValue('p'));
                if (file.exists() && file.isDirectory()) {
                    serverPath = file.getAbsolutePath();
                } else {
                    JavaAgentUtil.print("\nSpecified path is invalid. Proceeding with current working directory..");
                }
            }
            if (cmdLine.hasOption('k')) {
                Map<String, String> agentConfig = new HashMap<>();
                agentConfig.put("license.key", cmdLine.getOptionValue('k'));
                // The key goes to apminsight.conf beside the agent jar, not under the server path.
                FileUtil.refillPropertiesFile(new File(agentDir + FILE_SEPARATOR + "apminsight.conf"), agentConfig, true);
                JavaAgentUtil.print("\nLicense key written to apminsight.conf file.");
            }

            JavaAgentUtil.print("\nIdentifying the application server...");
            AppServer appServer = AppServerIdentifier.identify(serverPath);
            // An UNKNOWN server stops here, before any installer runs.
            if (appServer == AppServer.UNKNOWN) {
                JavaAgentUtil.print("\nUnable to identify the application server at " + serverPath);
                printSupportHelp();
                return;
            } else {
                JavaAgentUtil.print("\nFound " + appServer.getServerName() + " server at provided path");
            }

            boolean isSuccessfull = appServer.getInstaller(serverPath).installAgent(agentDir);

            // encrypt license key
            try {
                // The conf file is reread, so a key written by -k or one already present gets
                // encrypted. Any exception in this block is swallowed, so the message below
                // depends only on the installer's return value.
                Properties agentProps = Utils.getContentAsProps(new File(agentDir, "apminsight.conf"));
                String licenseKey = agentProps.getProperty("license.key");
                if (!StringUtils.isEmptyString(licenseKey)) {
                    JavaAgentUtil.encryptSensitiveData(new File(agentDir, "apminsight.conf"));
                }
            } catch (Exception e) {
            }

            if (isSuccessfull) {
                JavaAgentUtil.print("\nAgent installation completed successfully.");
                JavaAgentUtil.print("Restart your " + appServer.getServerName() + " server");
            } else {
                JavaAgentUtil.print("\nAgent installation failed.");
                printSupportHelp();
            }
        } catch (Throwable th) {
            // Any Throwable from identification or installation is reported with its toString here
            // and never reaches parse.
            JavaAgentUtil.print("\nError Occurred during installation. Quitting...\n" + th);
            JavaAgentUtil.print("Agent installation failed.");
            printSupportHelp();
        }
    }

    /**
     * Passes whether -c was given as the diagnostics flag to a troubleshooter rooted at the agent
     * directory.
     */
    private void troubleshootAgent(CommandLine cmdLine, String agentDir) {
        boolean createDiagnostics = false;
        if (cmdLine.hasOption('c')) {
            createDiagnostics = true;
        }
        new AgentTroubleshooter(agentDir).troubleshoot(createDiagnostics);
    }

    /**
     * Printed on every install failure path: unknown server, installer returning false, or a
     * thrown error.
     */
    private void printSupportHelp() {
        JavaAgentUtil.print("\nPlease visit our help page https://www.site24x7.com/help/apm/java-agent.html");
        JavaAgentUtil.print("Contact support@site24x7.com for further assitance.");
    }

    /**
     * A null operation falls back to the general help; otherwise the syntax line names the
     * operation and only its options are listed.
     */
    private void printHelp(String operation) {
        if (operation == null) {
            printHelp();
            return;
        }
        HelpFormatter help = new HelpFormatter();
        help.printHelp(CMDLINE_SYNTAX_PREFIX + operation + " [OPTIONS]", OPERATIONS.get(operation));
    }

    /**
     * Prints the general options, then one line per operation with its description in an aligned
     * column. Padding is the longest name length minus this name's length plus minSpaces. With
     * install (7) and troubleshoot (12), install gets 12 - 7 + 3 = 8 spaces and troubleshoot 3, so
     * both descriptions start at the same column. Lines follow HashMap key order, which the code
     * doesn't fix.
     */
    private void printHelp() {
        HelpFormatter help = new HelpFormatter();
        help.printHelp(CMDLINE_SYNTAX_PREFIX + "[OPTIONS]", getGeneralOptions());

        StringBuilder operationHelp = new StringBuilder();
        int maxLength = findMaxLengthOperation();
        final byte minSpaces = 3;

        for (String operation : OPERATIONS.keySet()) {
            char[] extraSpaces = new char[maxLength - operation.length() + minSpaces];
            Arrays.fill(extraSpaces, ' ');
            operationHelp.append("\n ");
            operationHelp.append(operation).append(extraSpaces).append(OPERATION_DESCRIPTION.get(operation));
        }
        JavaAgentUtil.print(operationHelp.toString());
    }

    private void printAgentVersion() {
        JavaAgentUtil.print("APM Insight Java Agent version: " + JavaAgentConfig.getAgentFullVersion());
    }

    /**
     * Loads the jar this class came from into the JVM with the given process id through
     * ByteBuddyAgent.attach, passing opts as the agent argument string. Failures are only printed,
     * including an unreadable jar location, which makes new File(null) throw.
     */
    private void attachAgent(String pid, String opts) {
        try {
            ByteBuddyAgent.attach(new File(getAgentPath()), pid, opts);
            JavaAgentUtil.print("APM Insight Java Agent v" + JavaAgentConfig.getAgentFullVersion() + " loaded to the java process " + pid);
        } catch (Exception e) {
            JavaAgentUtil.print("[JAVA AGENT] Unable to attach agent to PID " + pid + " Exception: " + e.getMessage());
        }
    }

    /**
     * Reflectively calls URLClassLoader.addURL on the system class loader to append the jar. When
     * that loader is not a URLClassLoader, or access is refused, the exception is caught and only
     * the message below is printed.
     */
    private void addJarToClassPath(File toolsJar) {
        try {
            Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(ClassLoader.getSystemClassLoader(), toolsJar.toURI().toURL());
        } catch (Exception e) {
            JavaAgentUtil.print("[JAVA AGENT] Unable add tools.jar to classpath");
        }
    }

    /**
     * Absolute path of the jar or class directory this class was loaded from, read from its
     * protection domain's code source; null when that location can't be resolved, so callers must
     * handle null.
     */
    private String getAgentPath() {
        try {
            File file = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            return file.getAbsolutePath();
        } catch (Exception e) {
            JavaAgentUtil.print("[JAVA AGENT] Unable to get agent location");
            return null;
        }
    }

    /**
     * Returns the length of the longest operation name, which is the padding column in printHelp;
     * an empty map gives 0.
     */
    private int findMaxLengthOperation() {
        int maxLength = 0;
        for (String operation : OPERATIONS.keySet()) {
            maxLength = Math.max(maxLength, operation.length());
        }
        return maxLength;
    }

    /**
     * These options work without an operation. Only start, help and version act on their own; the
     * rest are read by parseStartOptions only when -start is also given, so alone they end in
     * "Invalid Option...".
     */
    private static Options getGeneralOptions() {
        Options generalOptions = new Options();
        generalOptions.addOption("v", "version", false, "Displays APM Insight java agent version");
        generalOptions.addOption("h", "help", false, "Displays this help");
        generalOptions.addOption("start", true, "Start agent by attaching to the provided Java process ID");

        generalOptions.addOption("lk", true, "For -start, add Site24x7 license key");
        generalOptions.addOption("an", true, "For -start, add Application Name");
        generalOptions.addOption("asp", true, "For -start, add Agent Server Port");
        generalOptions.addOption("ap", true, "For -start, add Agent Proxy [user:pswd@host:port]");
        generalOptions.addOption("ld", true, "For -start, add Log directory");
        generalOptions.addOption("mg", true, "For -start, add Monitor Groups (csv)");
        generalOptions.addOption("mt", true, "For -start, add Monitor Tags (csv)");
        generalOptions.addOption("aph", true, "For -start, add ApmHost");
        generalOptions.addOption("ap_java_homepath", true, "For -start, add Autoprofiler Java dir");
        generalOptions.addOption("ap_conf_file", true, "For -start, add Autoprofiler Conf File");
        generalOptions.addOption("ap_process_uid", true, "For -start, add Autoprofiler Process Uid");
        generalOptions.addOption("ap_rule_name", true, "For -start, add Autoprofiler Process Monitoring Rule Name");


        return generalOptions;
    }

    private static Options getInstallOptions() {
        Options installOptions = new Options();
        installOptions.addOption("h", "help", false, "Displays this help");
        installOptions.addOption("k", "key", true, "Uses specified license key");
        installOptions.addOption("p", "path", true, "Installs agent in application server located at the specified path");
        return installOptions;
    }

    private static Options getTroubleshootOptions() {
        Options troubleshootOptions = new Options();
        troubleshootOptions.addOption("h", "help", false, "Displays this help");
        // -c has no long form.
        troubleshootOptions.addOption("c", false, "Creates a diagnostics file, for detailed debugging");
        return troubleshootOptions;
    }

    /**
     * Builds the option set for the first parse only. The general options are added last, so for a
     * name defined in several sets, such as h, the general definition is the one kept.
     */
    private static Options getAllOptions() {
        Options allOptions = new Options();
        for (Options options : OPERATIONS.values()) {
            for (Option option : options.getOptions()) {
                allOptions.addOption(option);
            }
        }
        for (Option option : getGeneralOptions().getOptions()) {
            allOptions.addOption(option);
        }
        return allOptions;
    }

    /**
     * Builds the -start agent argument as key=value pairs joined by semicolons, in the fixed order
     * of the checks below rather than command-line order. For example, -an shop -lk abc yields
     * lk=abc;an=shop; with no start options the result is empty.
     */
    private String parseStartOptions(CommandLine cmdLine) {
        StringBuilder options = new StringBuilder();

        if (cmdLine.hasOption("lk")) {
            appendOption(options, "lk", cmdLine.getOptionValue("lk"));
        }

        if (cmdLine.hasOption("an")) {
            appendOption(options, "an", cmdLine.getOptionValue("an"));
        }

        if (cmdLine.hasOption("asp")) {
            appendOption(options, "asp", cmdLine.getOptionValue("asp"));
        }

        if (cmdLine.hasOption("ap")) {
            appendOption(options, "ap", cmdLine.getOptionValue("ap"));
        }

        if (cmdLine.hasOption("ld")) {
            appendOption(options, "ld", cmdLine.getOptionValue("ld"));
        }

        if (cmdLine.hasOption("mg")) {
            appendOption(options, "mg", cmdLine.getOptionValue("mg"));
        }

        if (cmdLine.hasOption("mt")) {
            appendOption(options, "mt", cmdLine.getOptionValue("mt"));
        }

        if (cmdLine.hasOption("aph")) {
            appendOption(options, "aph", cmdLine.getOptionValue("aph"));
        }

        if (cmdLine.hasOption("ap_conf_file")) {
            appendOption(options, "ap_conf_file", cmdLine.getOptionValue("ap_conf_file"));
        }

        if (cmdLine.hasOption("ap_java_homepath")) {
            appendOption(options, "ap_java_homepath", cmdLine.getOptionValue("ap_java_homepath"));
        }

        if (cmdLine.hasOption("ap_process_uid")) {
            appendOption(options, "ap_process_uid", cmdLine.getOptionValue("ap_process_uid"));
        }

        if (cmdLine.hasOption("ap_rule_name")) {
            appendOption(options, "ap_rule_name", cmdLine.getOptionValue("ap_rule_name"));
        }

        return options.toString();
    }

    /**
     * A semicolon is added only when the builder already holds a pair, so the first pair has no
     * leading separator; the value is appended unchanged.
     */
    private void appendOption(StringBuilder sb, String key, String value) {
        if (sb.length() > 0) {
            sb.append(';');
        }
        sb.append(key).append('=').append(value);
    }
}

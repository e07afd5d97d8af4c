package com.calvodex.apminsight.agent.autoupgrade;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * this class make the necessary backup of the existing files and install the new files in the proper location
 */
public class AgentUpgrader implements AgentServiceConstants {

    private File apminsightHome, updateTempDir, agentLocation;

    // constant strings
    private static final String BACKUP_DIR_PREFIX = "apminsight_javaagent_";
    public static final String AGENT_FILE_NAME = "apminsight-javaagent.jar";
    public static final String AGENT_README_FILE_NAME = "readme.txt";
    public static final String AGENT_API_JAR_FILE_NAME = "apminsight-javaagent-api.jar";

    public AgentUpgrader(File apminsightHome, File updateTempDir, File agentLocation) {
        this.apminsightHome = apminsightHome;
        this.updateTempDir = updateTempDir;
        this.agentLocation = agentLocation;
    }

    /**
     * Steps run in order: create the backup directory, move the old files out, install the new
     * ones, then clean up. If any of the first three fails, the failure is reported to the
     * collector and the method returns, after moving backed-up files back where possible.
     */
    public void execute() {
        JavaAgent.logger.info("AgentUpgrader started.");

        // creates the backup directory. 
        // And backups the apminsight.conf, readme.txt, apminsight-javaagent-api.jar, apminsight-javaagent.jar
        // And puts the newly downloaded contents from the temporary directory
        File backupDir = null;

        // 1. create the backup directory
        try {
            // The name depends only on the current version, so repeated upgrades from one version
            // reuse the same directory.
            backupDir = createBackupDir();
            JavaAgent.logger.info("javaagent upgrade - backup directory created successfully. " + backupDir.getAbsolutePath());
        } catch (Exception e) {
            String msg = "unable to create the backup directory.";
            JavaAgent.logger.log(Level.FATAL, msg, e);
            AgentUpgraderService.intimateErrToCollector(msg);
            return;
        }

        // 2. move the existing agent files to the backup directory
        try {
            // After this step the agent jar is gone from agentLocation until installNewFiles
            // copies the new one there.
            packObsoleteFilesTo(backupDir);
            JavaAgent.logger.info("obsolete files backup done successfully. ");
        } catch (Exception e) {
            // failure in backup of obsolete files, so the new files are not installed.
            JavaAgent.logger.log(Level.FATAL, "unable to backup obsolete files.", e);

            // restore the obsolete files, if partially done
            try {
                // moveFiles deletes each source only after its copy, so files moved before the
                // failure sit in backupDir and are moved back to where they were.
                restoreObsoleteFilesFrom(backupDir);
                JavaAgent.logger.info("obsolete files restored successfully.");
            } catch (Exception ex) {
                JavaAgent.logger.log(Level.FATAL, "unable to restore obsolete files.", ex);
            }
            AgentUpgraderService.intimateErrToCollector("unable to backup obsolete files.");
            return;
        }

        // 3. install the new files
        try {
            installNewFiles();
            JavaAgent.logger.info("new agent files installed successfully.");
        } catch (Exception e) {
            JavaAgent.logger.log(Level.FATAL, "Unable to install the new agent files.", e);

            // restore the backed up files.
            try {
                // Install may have partly run, so the backed-up files are moved back to
                // where they were.
                restoreObsoleteFilesFrom(backupDir);
                JavaAgent.logger.info("obsolete files restored successfully.");
            } catch (Exception ex) {
                JavaAgent.logger.log(Level.FATAL, "unable to restore obsolete files.", ex);
            }
            AgentUpgraderService.intimateErrToCollector("unable to install new agent files.");
            return;
        }

        // finally clean the temporary directory
        try {
            // This runs only after a successful install, so a failure here just logs a warning and
            // the upgrade still counts as done.
            FileUtil.cleanDirectory(updateTempDir);
            updateTempDir.delete();
            JavaAgent.logger.info("javaagent update temporary directory cleaned. " + updateTempDir.getAbsolutePath());
        } catch (Exception e) {
            JavaAgent.logger.warn("unable to clean the javaagent update temporary directory. " + updateTempDir.getAbsolutePath());
        }

        JavaAgent.logger.info("Agent successfully upgraded to the latest version from version: " + JavaAgentConfig.getAgentFullVersion());
    }

    /**
     * Creates the backup directory with the current agent version
     */
    private File createBackupDir() throws IOException {
        // replacing the "." in the version with "_"
        String currAgentVersion = JavaAgentConfig.getAgentFullVersion().replace('.', '_');
        // For version 4.2.0 this gives apminsight_javaagent_4_2_0 under apminsightHome.
        File backupDir = new File(apminsightHome, BACKUP_DIR_PREFIX + currAgentVersion);
        backupDir.mkdir();
        return backupDir;
    }

    /**
     * Backup the existing files found in the apminsight home dir and the javaagent jar to the backup directory.
     * @param destDir to which the files should be backed up.
     * @throws Exception failure to backup.
     */
    private void packObsoleteFilesTo(File destDir) throws Exception {
        moveFiles(apminsightHome, agentLocation, destDir);
    }

    /**
     * Restores the files back from the backupDir. <br>
     * This is an undo operation for packObsoleteFilesTo
     * @param backupDir from which the contents are to be restored
     */
    private void restoreObsoleteFilesFrom(File backupDir) throws Exception {
        // Backup put all four files flat in backupDir, so backupDir is the source for both the
        // conf files and the agent jar.
        File agentFile = new File(backupDir, AGENT_FILE_NAME);
        if (agentFile.exists()) {
            FileUtil.fileCopy(agentFile, new File(agentLocation, AGENT_FILE_NAME), true);
            agentFile.delete();
        }
        moveFiles(backupDir, backupDir, apminsightHome);
    }

    /**
     * Moves the files from the source to the destination location with the below given constraints.
     * @param confSourceDir dir to search for the "apminsight.conf", "readme.txt" and "apminsight-javaagent-api.jar" files to move to the target.
     * @param agentSourceDir dir to search for the "apminsight-javaagent.jar"
     * @param toDir target dir to which the files should be transferred.
     * <ul>
     *     <li>all the files except the "apminsight-javaagent.jar" will be searched under the "confSourceDir"</li>
     *     <li>apminsight-javaagent.jar will always be looked inside the "agentSourceDir".</li>
     *     <li>All the mentioned files above will be moved to the toDir location always.</li>
     * </ul>
     * @throws Exception if copying/moving fails. It is not intended to handle internally here.
     */
    private static void moveFiles(File confSourceDir, File agentSourceDir, File toDir) throws Exception {

        // Missing files are skipped, so any subset can be moved. Each source is deleted only after
        // its copy returns, and an exception stops the remaining moves, leaving later files where
        // they were.
        File confFile = new File(confSourceDir, "apminsight.conf");
        if (confFile.exists()) {
            FileUtil.fileCopy(confFile, new File(toDir, "apminsight.conf"), true);
            confFile.delete();
        }

        File readMeFile = new File(confSourceDir, AGENT_README_FILE_NAME);
        if (readMeFile.exists()) {
            FileUtil.fileCopy(readMeFile, new File(toDir, AGENT_README_FILE_NAME), true);
            readMeFile.delete();
        }

        // moving the java agent API jar file if exists
        File agentApiJarFile = new File(confSourceDir, AGENT_API_JAR_FILE_NAME);
        if (agentApiJarFile.exists()) {
            FileUtil.fileCopy(agentApiJarFile, new File(toDir, AGENT_API_JAR_FILE_NAME), true);
            agentApiJarFile.delete();
        }

        File agentFile = new File(agentSourceDir, AGENT_FILE_NAME);
        if (agentFile.exists()) {
            FileUtil.fileCopy(agentFile, new File(toDir, AGENT_FILE_NAME), true);
            agentFile.delete();
        }
    }

    /**
     * copy all the files from the new update temp directory to the apminsight home directory
     * except the apminsight-javaagent.jar which will be copied to the
     * agent jar file location
     * @throws java.io.IOException file copying fails.
     */
    private void installNewFiles() throws IOException {

        // Copies the new files into the apminsight home except the apminsight-javaagent jar
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File fileDir, String fileName) {

                // Only names ending in apminsight-javaagent.jar are skipped.
                // apminsight-javaagent-api.jar does not end with it, so it goes to apminsightHome.
                return !fileName.endsWith(AGENT_FILE_NAME);
            }
        };
        // listFiles returns null if updateTempDir is not a readable directory. The loop then
        // throws NullPointerException, which execute handles like any other install failure.
        File[] files = updateTempDir.listFiles(filenameFilter);
        for (File file : files) {
            FileUtil.fileCopy(file, new File(apminsightHome, file.getName()), true);
        }

        // copy the apminsight agent jar file into the agent jar location.
        FileUtil.fileCopy(new File(updateTempDir, AGENT_FILE_NAME), new File(agentLocation, AGENT_FILE_NAME), true);
    }
}

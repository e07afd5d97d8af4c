/*
 * Records the directories of the .jar files that classes are loaded from, and later lists every
 * jar in those directories. It extracts vendor, product and version from each jar and sends the
 * result under the "dependencies" key for the default context. collect only notes directories and
 * sets a flag; scanning, extraction and sending all happen in sendDependencies. That method sends
 * again when a new directory has appeared or more than an hour has passed since the last
 * successful send, and nothing happens while collection is disabled.
 */
package com.calvodex.apminsight.agent.asm;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.exception.MalformedException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class JarCollector {

    private static final JarCollector INSTANCE = new JarCollector();
    private Set<String> jarPaths;
    /**
     * Maps each jar path to its extracted dependencies; null means not yet extracted or extraction
     * failed, so it is tried again on the next send.
     */
    private Map<String, List<JarDependency>> detectedJars;
    private boolean isNewJarDetected = false;
    private boolean isCollectionEnabled = false;
    /**
     * Zero makes the hourly check pass on the first call.
     */
    private long lastSentTime = 0;

    private JarCollector() {
        jarPaths = new HashSet<>();
        detectedJars = new HashMap<>();
    }

    public static JarCollector getInstance() {
        return INSTANCE;
    }

    public boolean isCollectionEnabled(){
        return isCollectionEnabled;
    }

    public void setIsCollectionEnabled(boolean isEnabled){
        isCollectionEnabled = isEnabled;
    }

    public void collect(CodeSource codeSource) {
        if (codeSource == null || !isCollectionEnabled || codeSource.getLocation() == null) {
            return;
        }

        try {
            // URLDecoder turns "+" into a space, so a literal plus is escaped first to keep names
            // like "/lib/a+b.jar" intact; other percent escapes such as "%20" still become
            // characters.
            String jarPath = URLDecoder.decode(codeSource.getLocation().getPath().replace("+", "%2B"), "UTF-8");
            if (jarPath == null || !jarPath.endsWith(".jar")) {
                return;
            }
            // Only the parent directory is kept; for example, "/opt/app/lib/x.jar" stores
            // "/opt/app/lib". A second jar from the same directory adds nothing and raises no
            // new-jar flag.
            boolean isNewPath = jarPaths.add(jarPath.substring(0, jarPath.lastIndexOf('/')));
            if (isNewPath) {
                isNewJarDetected = true;
                JavaAgent.logger.debug("New dependencies path detected, " + jarPath);
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("[ASM] Exception in collecting jar info: " + e.getMessage(), e);
        }
    }

    /*
     * Each dependency is sent with vendor, product, version and path.
     */
    public void sendDependencies() {
        // Proceeds only when collection is enabled and either a new directory was seen or more
        // than 3,600,000 ms have passed since lastSentTime.
        if (!isCollectionEnabled || !(isNewJarDetected || System.currentTimeMillis() - lastSentTime > 3600 * 1000)) {
            return;
        }

        gatherAllJars();
        JavaAgent.logger.info("[ASM] Some new dependencies detected. Total dependencies:{}", detectedJars.size());

        JarInfoExtractor jarInfoExtractor = new JarInfoExtractor();
        // Only entries still null are extracted, so each jar is read again on later sends until
        // one extraction succeeds; entries already holding a list are left as they are.
        detectedJars.forEach((jarPath, jarDep) -> {
            if (jarDep == null) {
                try {
                    List<JarDependency> list = jarInfoExtractor.extractJarInfo(jarPath);
                    detectedJars.replace(jarPath, list);
                } catch (Throwable th) {
                    JavaAgent.logger.warn("[ASM] Unable to extract info of dependency " + jarPath);
                }
            }
        });

        try {
            // Jars without a list are skipped, the lists are flattened into one, and
            // VOID_DEPENDENCY entries are removed by identity.
            List<JarDependency> validDependencies = detectedJars.values().stream().filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
            validDependencies = validDependencies.stream().filter(dep -> dep != JarDependency.VOID_DEPENDENCY).collect(Collectors.toList());
            /* Dependencies data is sent as [currentTime, currentTime, [dependencies]] */
            List<Object> finalData = new ArrayList<>();
            finalData.add(System.currentTimeMillis());
            finalData.add(System.currentTimeMillis());
            finalData.add(validDependencies);
            JavaAgent.logger.info("[ASM] data: " + validDependencies);
            JavaAgent.getInstance().getAgentService().sendDataToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "dependencies", finalData);
            // Reached only after a successful send; on an error both the timestamp and the flag
            // stay as they were, so the next call tries again.
            lastSentTime = System.currentTimeMillis();
            isNewJarDetected = false;
        } catch (IOException | MalformedException | FatalException | RuntimeException e) {
            JavaAgent.logger.warn("[ASM] send dependencies error: ", e);
        }
    }

    /**
     * Lists the .jar files of every recorded directory and adds new ones with a null value;
     * putIfAbsent keeps the results of jars already extracted. Directories that are missing,
     * unreadable or hold no jars are logged and skipped.
     */
    private void gatherAllJars() {
        for (String path : jarPaths) {
            File dir = new File(path);

            String[] jars =
                    dir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".jar");
                        }
                    });
            if (jars == null || jars.length == 0) {
                JavaAgent.logger.warn("[ASM] No jar files found in the path: " + path);
                continue;
            }
            for (String jar : jars) {
                jar = path + "/" + jar;
                detectedJars.putIfAbsent(jar, null);
            }
        }
    }
}

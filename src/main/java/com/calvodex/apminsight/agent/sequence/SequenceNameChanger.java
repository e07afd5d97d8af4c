package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Merges transaction names by the patterns of transaction_merge_patterns.conf. Each line reads
 * "regex=name"; a sequence name that the regex matches as a whole is replaced by the name, e.g.
 * "GET - /user/.*=GET - /user/*" merges every user URL into one transaction. The first matching
 * line wins. Empty lines and lines starting with '#' are ignored; a missing file merges nothing.
 */
public class SequenceNameChanger {

    private static volatile Map<Pattern, String> mergePatterns = new LinkedHashMap<Pattern, String>();

    public static void initialize(File mergePatternsConf) {
        Map<Pattern, String> patterns = new LinkedHashMap<Pattern, String>();
        if (mergePatternsConf != null && mergePatternsConf.exists()) {
            try {
                for (String line : FileUtil.getInstance().readCharacterFile(mergePatternsConf).split("\r?\n")) {
                    line = line.trim();
                    // The name is after the last '=', so the regex itself may hold one.
                    int index = line.lastIndexOf('=');
                    if (line.length() == 0 || line.startsWith("#") || index <= 0) {
                        continue;
                    }
                    try {
                        patterns.put(Pattern.compile(line.substring(0, index).trim()), line.substring(index + 1).trim());
                    } catch (Exception e) {
                        JavaAgent.logger.log(Level.WARN, "[SequenceNameChanger] Invalid merge pattern \"{}\" ignored. Exception: {}", line, e.getMessage());
                    }
                }
            } catch (Exception e) {
                JavaAgent.logger.log(Level.WARN, "Error while reading transaction merge patterns. Exception: " + e.getMessage());
            }
        }
        mergePatterns = patterns;
        JavaAgent.logger.info("[SequenceNameChanger] Initialized with " + patterns.size() + " merge pattern(s)");
    }

    /**
     * @return the merged name, or the name itself when no pattern matches it
     */
    public static String changeName(String seqName) {
        if (seqName == null) {
            return null;
        }
        for (Map.Entry<Pattern, String> entry : mergePatterns.entrySet()) {
            if (entry.getKey().matcher(seqName).matches()) {
                return entry.getValue();
            }
        }
        return seqName;
    }
}

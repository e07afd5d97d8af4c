package com.calvodex.apminsight.agent.context;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.FileUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Gives context names by the patterns of context_naming_patterns.conf: one "regex=name" line per
 * pattern ('#' starts a comment line). A context path that matches a regex as a whole gets that
 * pattern's name; the first matching line wins. Without the file no context is renamed.
 */
public final class ContextNameChanger {

    private static volatile Map<Pattern, String> namingPatterns = new LinkedHashMap<Pattern, String>();

    private ContextNameChanger() {
    }

    public static void initialize(File contextNamingPatternsConf) {
        Map<Pattern, String> patterns = new LinkedHashMap<Pattern, String>();
        if (contextNamingPatternsConf.exists()) {
            try {
                String content = FileUtil.getInstance().readCharacterFile(contextNamingPatternsConf);
                for (String line : content.split("\\r?\\n")) {
                    line = line.trim();
                    int separator = line.lastIndexOf('=');
                    if (line.isEmpty() || line.startsWith("#") || separator <= 0) {
                        continue;
                    }
                    try {
                        patterns.put(Pattern.compile(line.substring(0, separator).trim()), line.substring(separator + 1).trim());
                    } catch (Exception e) {
                        JavaAgent.logger.warn("Invalid context naming pattern: " + line);
                    }
                }
                JavaAgent.logger.info("Context naming patterns loaded: " + patterns.size());
            } catch (Exception e) {
                JavaAgent.logger.warn("Unable to read " + contextNamingPatternsConf.getAbsolutePath() + ". Exception: " + e.getMessage());
            }
        }
        namingPatterns = patterns;
    }

    /**
     * The name given by the first pattern that matches the context path, else the path itself.
     */
    static String getChangedName(String contextPath) {
        for (Map.Entry<Pattern, String> entry : namingPatterns.entrySet()) {
            if (entry.getKey().matcher(contextPath).matches()) {
                return entry.getValue();
            }
        }
        return contextPath;
    }
}

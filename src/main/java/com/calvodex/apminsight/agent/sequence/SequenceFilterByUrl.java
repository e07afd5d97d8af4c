package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Decides whether a sequence is skipped by its name: names ending in a configured extension
 * (transaction.skip.listening) and names matching the drop patterns of SequenceFilterByName.
 */
public class SequenceFilterByUrl {

    public static boolean isSkip(String seqName) {
        if (seqName == null) {
            return false;
        }
        return SequenceFilterByUrlExtension.isSkip(seqName) || SequenceFilterByName.isSkip(seqName);
    }

    /**
     * Skips names ending in one of the listed extensions, e.g. "css, .js" skips "GET - /a/site.css"
     * and "/app.JS".
     */
    public static class SequenceFilterByUrlExtension {

        private static volatile Set<String> extensions = new LinkedHashSet<String>();

        public static void initialize(String csv) {
            Set<String> exts = new LinkedHashSet<String>();
            for (String ext : csv.split(",")) {
                ext = ext.trim().toLowerCase(Locale.ENGLISH);
                // "*.css", ".css" and "css" all mean the extension css.
                if (ext.startsWith("*")) {
                    ext = ext.substring(1);
                }
                if (ext.startsWith(".")) {
                    ext = ext.substring(1);
                }
                if (ext.length() > 0) {
                    exts.add("." + ext);
                }
            }
            extensions = exts;
            JavaAgent.logger.info("[SequenceFilterByUrlExtension] Initialized with following extensions " + exts);
        }

        static boolean isSkip(String seqName) {
            String name = seqName.toLowerCase(Locale.ENGLISH);
            for (String ext : extensions) {
                if (name.endsWith(ext)) {
                    return true;
                }
            }
            return false;
        }
    }
}

package com.calvodex.apminsight.agent.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Masks the values of secrets (passwords, keys, tokens, ...) before they are logged or sent.
 */
public final class SensitiveDataMasker {

    /**
     * Names of system properties and JVM -D arguments whose values are masked.
     */
    public static final Pattern PROPS_SENSITIVE_KEY_PATTERN = Pattern.compile("(?i).*(pass|pwd|secret|token|key|credential|auth).*");
    /**
     * Names of environment variables whose values are masked.
     */
    public static final Pattern ENV_SENSITIVE_KEY_PATTERN = Pattern.compile("(?i).*(pass|pwd|secret|token|key|credential|auth).*");

    private static final String MASK = "******";

    private SensitiveDataMasker() {
    }

    /**
     * Masks the value of each -Dname=value argument whose name matches the pattern.
     */
    public static List<String> formatJavaArgs(List<String> jvmArgs, Pattern keyPattern) {
        List<String> formatted = new ArrayList<String>(jvmArgs.size());
        for (String arg : jvmArgs) {
            int eq = arg.indexOf('=');
            if (arg.startsWith("-D") && eq > 2 && keyPattern.matcher(arg.substring(2, eq)).matches()) {
                formatted.add(arg.substring(0, eq + 1) + MASK);
            } else {
                formatted.add(arg);
            }
        }
        return formatted;
    }

    /**
     * One name=value line per property, sorted by name, with the values of matching names masked.
     */
    public static String formatProperties(Properties props, Pattern keyPattern) {
        Map<String, String> map = new TreeMap<String, String>();
        for (String name : props.stringPropertyNames()) {
            map.put(name, props.getProperty(name));
        }
        return formatMap(map, keyPattern);
    }

    /**
     * One name=value line per entry, sorted by name, with the values of matching names masked.
     */
    public static String formatMap(Map<String, String> map, Pattern keyPattern) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
            sb.append(entry.getKey()).append('=');
            sb.append(keyPattern.matcher(entry.getKey()).matches() ? MASK : entry.getValue());
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Keeps the first keepPrefix and the last keepSuffix characters and masks the rest with '*'. A
     * string too short to keep both is masked whole.
     */
    public static String partiallyMaskString(String str, int keepPrefix, int keepSuffix) {
        if (str == null) {
            return null;
        }
        int len = str.length();
        StringBuilder sb = new StringBuilder(len);
        if (len <= keepPrefix + keepSuffix) {
            for (int i = 0; i < len; i++) {
                sb.append('*');
            }
            return sb.toString();
        }
        sb.append(str, 0, keepPrefix);
        for (int i = keepPrefix; i < len - keepSuffix; i++) {
            sb.append('*');
        }
        sb.append(str, len - keepSuffix, len);
        return sb.toString();
    }
}

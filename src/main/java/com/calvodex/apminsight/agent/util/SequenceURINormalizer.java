package com.calvodex.apminsight.agent.util;

import com.calvodex.apminsight.agent.context.ContextInfoManager;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Groups URLs that differ only in ids: path segments that are numbers, UUIDs, hex ids or long
 * tokens become "*", e.g. "/order/1234" gives "/order/*". Segments listed in
 * transaction.keyword.skip.grouping are kept as they are. When normalizing is off
 * (webtransaction.routeduri.normalize=false) the URI is returned unchanged.
 */
public class SequenceURINormalizer {

    private static final String PLACEHOLDER = "*";

    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern HEX_ID = Pattern.compile("(?=.*\\d)[0-9a-fA-F]{8,}");
    private static final Pattern LONG_TOKEN = Pattern.compile("(?=.*\\d)[A-Za-z0-9_\\-]{32,}");

    private static volatile boolean isEnabled = true;

    public static void initialize(boolean enabled) {
        isEnabled = enabled;
    }

    public static String normalizeURI(String uri) {
        if (!isEnabled || uri == null || uri.length() == 0) {
            return uri;
        }
        Set<String> keepParts = ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig().getUrlPartsToExcludeFromGrouping();
        String[] segments = uri.split("/", -1);
        StringBuilder normalized = new StringBuilder(uri.length());
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                normalized.append('/');
            }
            String segment = segments[i];
            if (segment.length() > 0 && !keepParts.contains(segment) && isVariable(segment)) {
                normalized.append(PLACEHOLDER);
            } else {
                normalized.append(segment);
            }
        }
        return normalized.toString();
    }

    private static boolean isVariable(String segment) {
        return NUMBER.matcher(segment).matches() || UUID.matcher(segment).matches()
                || HEX_ID.matcher(segment).matches() || LONG_TOKEN.matcher(segment).matches();
    }
}

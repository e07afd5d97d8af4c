package com.calvodex.apminsight.agent;

import java.text.MessageFormat;

/**
 * Builds exception messages from {@link MessageFormat} patterns such as "{0} occurred".
 */
public final class ExceptionMessages {

    private ExceptionMessages() {
    }

    public static String getMessage(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }
}

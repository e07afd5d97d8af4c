/*
 * Turns a comma-separated list of names into one regex alternation and reports whether a whole
 * name matches it. Until initialized with non-empty text, nothing is skipped.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.regex.Pattern;

/**
 * Filters the sequence by name based on configuration. Initializes regex pattern from configuration
 */

public class SequenceFilterByName {

	private static Pattern regex;
	
	public static void initialize(String value) {
		if (value == null || value.length() == 0) {
			return;
		}
		try {
			// For example "a, b" becomes "a|b"; whitespace anywhere is removed, so patterns cannot
			// contain spaces.
			value = value.replaceAll("\\s+","");
			value = value.replaceAll(",","|");
			regex = Pattern.compile(value);
			JavaAgent.logger.info("[SequenceFilterByName] Initialized with following value \"" + regex.pattern() + "\"");
		}
		catch (Throwable th) {
			JavaAgent.logger.warn("Error Occurred during SequenceFilterByName initialization. " + th);
			// After a failure the empty fallback pattern matches only an empty name.
			regex = Pattern.compile("");
		}
	}
	
	public static boolean isSkip(String name) {
		if (regex == null) {
			return false;
		}
		return regex.matcher(name).matches();
	}
}

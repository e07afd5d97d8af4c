package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceAnalyser;
import com.calvodex.apminsight.agent.autobgtxn.StackTraceStore;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * DBInterceptorDefinition can be used to make tracker implementations
 * that need to map from class names to DB components.
 */
public class DBInterceptorDefinition extends TracingInterceptorDefinition
{
	/**
	 * Ordered by descending pattern length, so longer and more specific prefixes are tried first.
	 * For example, "org/postgresql/.*" (17 chars) is tried before "oracle/.*" (9).
	 */
	protected Map<Pattern, Component> dbComponents = new TreeMap<Pattern, Component>(new Comparator<Pattern>() { public int compare(Pattern p1, Pattern p2) {
		int val = p2.pattern().length() - p1.pattern().length();
		if (val == 0) {
			// Distinct patterns of equal length compare as unequal, so both are kept rather than
			// one replacing the other.
			return p1.pattern().equals(p2.pattern()) ? 0 : 1;
		} else {
			return val;
		}
	}});

	public DBInterceptorDefinition(String interceptorName, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
		super(interceptorName, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
		// Class names are in internal slash form, and the ".*" suffix with matches() makes each
		// pattern a prefix test.
		try {
			dbComponents.put(Pattern.compile("com/mysql/.*"), Component.MYSQL); //No I18n
			dbComponents.put(Pattern.compile("com/ibm/db2/.*"), Component.IBMDB2); //No I18n
			dbComponents.put(Pattern.compile("oracle/.*"), Component.ORACLE);	//No I18n
			dbComponents.put(Pattern.compile("org/postgresql/.*"), Component.PGSQL); //No I18n
			dbComponents.put(Pattern.compile("com/sybase/.*"), Component.SYBASE); //No I18n
			dbComponents.put(Pattern.compile("com/ibm/as400/.*"), Component.IBMDB2); //No I18n
			dbComponents.put(Pattern.compile("com/informix/.*"), Component.INFORMIX); //No I18n
			dbComponents.put(Pattern.compile("com/microsoft/.*"), Component.MSSQL); //No I18n
		dbComponents.put(Pattern.compile("com/yugabyte/.*"), Component.YUGABYTE); //No I18n
		} catch(Exception ee) {
			// If a put fails, the entries added before it stay, and unmatched names fall back to
			// JDBC.
			JavaAgent.logger.warn("DBInterceptorDefinition - Exception while initializing dbComponents : " + ee.getMessage());
		}
	}

	/** utility method that returns a DB component from any given class name. Uses the class name prefix. */
	public Component getComponent(String className) {
		for (Map.Entry<Pattern, Component> entry : dbComponents.entrySet()) {
			if (entry.getKey().matcher(className).matches()) {
				return entry.getValue();
			}
		}
		// When no prefix matches, the result is the generic JDBC component.
		return getComponent();
	}

	/** Return a static database component for this DB interceptor. */
	public final Component getComponent() {
		// This is final, so the fallback is the same for every subclass.
		return Component.JDBC;
	}

	public void feedToStackTraceStore() {
		// The stack is captured only when the store is initialized, auto discovery is enabled, and
		// the analyser is accepting stack traces.
		if ((StackTraceStore.isStackTraceStoreInitialized) && (JavaAgent.getInstance().agentConfig.isBgSequenceAutoDiscoveryEnabled()) && StackTraceAnalyser.canAcceptStackTraces()) {
			StackTraceElement[] currentStackTrace = Thread.currentThread().getStackTrace();
			StackTraceStore.addToStackTracesList(currentStackTrace);
		}
	}
}

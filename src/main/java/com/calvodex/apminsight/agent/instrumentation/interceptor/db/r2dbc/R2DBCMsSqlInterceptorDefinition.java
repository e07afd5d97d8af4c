/*
 * Matches the no-argument execute method, which returns a Flux, on either the simple or the
 * parametrized MSSQL R2DBC statement class, and decides per call whether to build a tracker.
 * Without an active transaction on the thread's SequenceSpace, getTracker calls
 * feedToStackTraceStore and returns null. With one, it returns an R2DBCMsSqlTracker only if a
 * config exists with captureSql set.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.r2dbc.R2DBCMsSqlTracker;

public class R2DBCMsSqlInterceptorDefinition extends DBInterceptorDefinition {

	public R2DBCMsSqlInterceptorDefinition() {
		super(R2DBCMsSqlInterceptorDefinition.class.getName(),
				new AnyClassTypeMatcher(new ClassTypeMatcher("io/r2dbc/mssql/SimpleMssqlStatement"), new ClassTypeMatcher("io/r2dbc/mssql/ParametrizedMssqlStatement")),
				null, new MethodMatcher("execute", "()Lreactor/core/publisher/Flux;"));
	}

	@Override
	public Tracker getTracker(String interceptedClzName, String interceptedMethName, Object thisObj, Object[] args) {

		SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
		if (!seqSpace.isActiveTransaction()) {
			feedToStackTraceStore();
			return null;
		}

		if (seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
			// The tracker receives the R2DBC pointcut properties keyed on the intercepted class
			// and method names, the statement, the call arguments and a false flag.
			return new R2DBCMsSqlTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(interceptedClzName, interceptedMethName, Component.R2DBC), thisObj, args, false);
		}
		return null;
	}
}

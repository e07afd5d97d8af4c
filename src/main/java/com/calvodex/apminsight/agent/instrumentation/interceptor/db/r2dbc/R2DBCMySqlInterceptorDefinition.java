/*
 * Matches the no-argument execute method, which returns a Flux, on eight MySQL R2DBC statement
 * classes, grouped under one AnyClassTypeMatcher. They are the prepare and text variants, each in
 * simple and parametrized form, under both the dev/miku and io/asyncer packages. getTracker calls
 * feedToStackTraceStore and returns null when the thread's SequenceSpace has no active
 * transaction. Otherwise it returns an R2DBCMySqlTracker only when a config exists with captureSql
 * set.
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
import com.calvodex.apminsight.agent.trackers.db.r2dbc.R2DBCMySqlTracker;

public class R2DBCMySqlInterceptorDefinition extends DBInterceptorDefinition {

	public R2DBCMySqlInterceptorDefinition() {
		super(R2DBCMySqlInterceptorDefinition.class.getName(),
				new AnyClassTypeMatcher(new ClassTypeMatcher("dev/miku/r2dbc/mysql/PrepareParametrizedStatement"),
						new ClassTypeMatcher("dev/miku/r2dbc/mysql/PrepareSimpleStatement"), new ClassTypeMatcher("dev/miku/r2dbc/mysql/TextSimpleStatement"),
						new ClassTypeMatcher("dev/miku/r2dbc/mysql/TextParametrizedStatement"), new ClassTypeMatcher("io/asyncer/r2dbc/mysql/PrepareParametrizedStatement"),
						new ClassTypeMatcher("io/asyncer/r2dbc/mysql/PrepareSimpleStatement"), new ClassTypeMatcher("io/asyncer/r2dbc/mysql/TextSimpleStatement"),
						new ClassTypeMatcher("io/asyncer/r2dbc/mysql/TextParametrizedStatement")),
				null, new MethodMatcher("execute", "()Lreactor/core/publisher/Flux;"));
	}

	@Override
	public Tracker getTracker(String interceptedClzName, String interceptedMethName, Object thisObj, Object[] args) {

		SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
		// Outside a transaction no tracker is made, and the call is handed to
		// feedToStackTraceStore instead.
		if (!seqSpace.isActiveTransaction()) {
			feedToStackTraceStore();
			return null;
		}

		// A null config is handled as captureSql being off, which gives a null tracker.
		if (seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
			return new R2DBCMySqlTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(interceptedClzName, interceptedMethName, Component.R2DBC), thisObj, args, false);
		}

		return null;
	}
}

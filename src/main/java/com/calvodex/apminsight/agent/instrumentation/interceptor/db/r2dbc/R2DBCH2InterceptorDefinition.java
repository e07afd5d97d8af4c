/*
 * Matches the execute method of the H2 R2DBC statement class, identified by its full JVM
 * descriptor, and decides per call whether to build a tracker. getTracker reads the current
 * thread's SequenceSpace. With no active transaction it calls feedToStackTraceStore and returns
 * null. Otherwise it returns an R2DBCH2Tracker only when a config exists with captureSql set.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.r2dbc.R2DBCH2Tracker;

public class R2DBCH2InterceptorDefinition extends DBInterceptorDefinition {

	public R2DBCH2InterceptorDefinition() {
		super(R2DBCH2InterceptorDefinition.class.getName(),
				new ClassTypeMatcher("io/r2dbc/h2/H2Statement"),
				null, new MethodMatcher("execute", "(Lio/r2dbc/h2/client/Client;Ljava/lang/String;Lio/r2dbc/h2/H2Statement$Bindings;Lio/r2dbc/h2/codecs/Codecs;Ljava/lang/Object;)Lreactor/core/publisher/Flux;"));
	}

	@Override
	public Tracker getTracker(String interceptedClzName, String interceptedMethName, Object thisObj, Object[] args) {

		SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
		if (!seqSpace.isActiveTransaction()) {
			feedToStackTraceStore();
			return null;
		}

		// A missing config counts as SQL capture being off, so the call goes untracked.
		if (seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
			return new R2DBCH2Tracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(interceptedClzName, interceptedMethName, Component.R2DBC), thisObj, args);
		}

		return null;
	}
}

/*
 * Tracks a synchronous R2DBC Postgres call by taking its first argument as the single query and
 * normalising it with standardizeQueries. When host capture is enabled, it resolves the server
 * address through the static reflective lookup in R2DBCPostgresExecuteTracker.
 */
package com.calvodex.apminsight.agent.trackers.db.r2dbc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.db.AbstractDBTracker;

/**
 * Track the synchronous database operations of R2DBC API for PostgresSQL.
 */
public class R2DBCPostgreSqlSyncTracker extends AbstractDBTracker {

	/**
	 * @param pointcutProperties
	 * @param thiz
	 * @param args
	 */
	public R2DBCPostgreSqlSyncTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
		super(pointcutProperties, thiz, args);
		isLeafTracker = false;
		// A null argument array or a null first argument leaves queries unset.
		if(args != null && args[0] != null) {
			this.queries=new String[]{(String)args[0]};
			super.standardizeQueries();
		}
		if(JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
			String address = R2DBCPostgresExecuteTracker.getR2dbcPostgresAddress(thiz);
			// A failed lookup returns null, so serverAddress is left untouched.
			if(address != null) {
				this.serverAddress = address;
			}
		}
	}

}

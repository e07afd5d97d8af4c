package com.calvodex.apminsight.agent.trackers.db.r2dbc;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.db.AbstractAsyncDBTracker;

/**
 * Track the asynchronous database operations of R2DBC API for PostgresSQL.
 */
public class R2DBCPostgreSqlTracker extends AbstractAsyncDBTracker {

	/**
	 * @param pointcutProperties
	 * @param thiz              
	 * @param args
	 * @param isPreparedStatement
	 */
	public R2DBCPostgreSqlTracker(PointcutProperties pointcutProperties, Object thiz, Object contextObj, Object[] args, boolean isPreparedStatement) {
		super(pointcutProperties, thiz, args);
		isLeafTracker=false;
		// contextObj is registered as the callback object, which ties this asynchronous tracker to
		// the operation's completion.
		this.setCallbackObj(contextObj);
	}
	
	/**
	 * Every call standardizes immediately, so callers pass raw SQL, as the execute tracker does.
	 */
	public void setQueries(String[] sqls) {
		this.queries=sqls;
		super.standardizeQueries();
	}
	
	public void setServerAddress(String address) {
		this.serverAddress = address;
	}
}

/*
 * Runs when its call ends. It reads the private error field of the sink object by reflection and,
 * if that field holds a Throwable, marks the paired R2DBCPostgreSqlTracker as failed. This ties a
 * query error to the tracker that holds the query.
 */
package com.calvodex.apminsight.agent.trackers.db.r2dbc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

import java.lang.reflect.Field;

/**
 * Tracker to check for error in R2DBC Postgres query execution
 *
 */
public class R2DBCPostgresExceptionTracker extends DefaultTracker implements VoidTracker {

	Object sinkObject;
	R2DBCPostgreSqlTracker beginTracker;  
	
	public R2DBCPostgresExceptionTracker(Object sinkObject, R2DBCPostgreSqlTracker beginTracker) {
		// Nulls go to the base class, so this tracker has no pointcut or call details of its own.
		super(null, null, null);
		this.sinkObject = sinkObject;
		this.beginTracker = beginTracker;
	}
	
	@Override
	public void quit() {
		super.quit();
		if(sinkObject != null) {
			try {
				Field f = sinkObject.getClass().getDeclaredField("error");
				f.setAccessible(true);
				
				Throwable error = (Throwable) f.get(sinkObject);
				if(error != null) {
					beginTracker.markFailed(error);
				}
			}catch(Throwable th) {
				// A missing field, or a value that is not a Throwable, is logged here and does not
				// fail the quit.
				JavaAgent.logger.warn("[R2DBCPostgresExceptionTracker] Unable to get error object. Exception: "+th.getLocalizedMessage());
			}
		}
	}

}

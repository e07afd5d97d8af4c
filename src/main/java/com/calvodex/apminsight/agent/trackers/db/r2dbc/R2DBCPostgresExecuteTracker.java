/*
 * Collects the SQL and server address of an R2DBC Postgres statement into a separate
 * R2DBCPostgreSqlTracker instead of keeping them itself. The constructor passes the first argument
 * to setQueries, which also standardises it, and sets the address when host capture is enabled.
 * getR2dbcPostgresAddress is static and is also used by R2DBCPostgreSqlSyncTracker.
 */
package com.calvodex.apminsight.agent.trackers.db.r2dbc;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Track the execute() method of R2DBC Postgres Statement.
 *
 */
public class R2DBCPostgresExecuteTracker extends DefaultTracker implements VoidTracker {
	
	R2DBCPostgreSqlTracker r2dbcPostgreSqlTracker;
	
	public R2DBCPostgresExecuteTracker(R2DBCPostgreSqlTracker r2PgTracker, Object thiz, Object []args) {
		// The base class receives nulls; the useful data goes to the passed-in tracker.
		super(null, null, null);
		this.r2dbcPostgreSqlTracker= r2PgTracker;
		// A null argument array or a null first argument leaves the query unset on the tracker.
		if(args != null && args[0] != null) {
			r2dbcPostgreSqlTracker.setQueries(new String[] {(String)args[0]});
		}
		if (JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
			String address = getR2dbcPostgresAddress(thiz);
			if(address != null) {
				r2dbcPostgreSqlTracker.setServerAddress(address);
			}
        }
	}
	
    /**
     * Returns server address for R2DBC Postgres Statement object.
     * @param stmt - Statement object
     * @return server address - "host:port"
     */
    public static String getR2dbcPostgresAddress(Object stmt) {
    	String address = null;
        Field f = null;
        Object conn = null;
        try {
            // The first strategy reads the channel description from connectionContext; the second,
            // used when that field is missing, reads host and port from a configuration object.
            try 
            {
                f = stmt.getClass().getDeclaredField("connectionContext");
                f.setAccessible(true);
                conn = f.get(stmt);  
                f = conn.getClass().getDeclaredField("channelId");
                f.setAccessible(true);
                String channelId = f.get(conn).toString();
                address = channelId.substring(channelId.lastIndexOf("R:")+2, channelId.lastIndexOf(']'));   
                address = address.substring(address.lastIndexOf('/')+1);
            } 
            catch (NoSuchFieldException n)
            {
                try {
                    // The fallback field is named resources and, failing that, context; if neither
                    // exists, the second NoSuchFieldException reaches the outer catch.
                    f = stmt.getClass().getDeclaredField("resources");
                }catch (NoSuchFieldException n1) {
                    f = stmt.getClass().getDeclaredField("context");
                }
                f.setAccessible(true);
                Object o1 = f.get(stmt);
                Method m = o1.getClass().getMethod("getConfiguration");
                m.setAccessible(true);
                conn = m.invoke(o1);
                Field f2 = conn.getClass().getDeclaredField("host");
                f2.setAccessible(true);
                String host = f2.get(conn).toString();
                f2 = conn.getClass().getDeclaredField("port");
                f2.setAccessible(true);
                // String.valueOf prints a boxed or primitive port as digits, giving for example
                // "db1:5432".
                String hostPort = String.valueOf(f2.get(conn));
                address = host + ":" + hostPort;
            }
        } catch (Exception e) {
            // Any failure is logged and null is returned, which callers treat as "leave the
            // address unchanged".
            JavaAgent.logger.warn("Exception occured while getting address for R2DBC Postgres. " + e.getMessage());
        }
        return address;
    }
}

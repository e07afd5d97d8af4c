/*
 * Hooks close() on java.sql.PreparedStatement and several driver-specific prepared statement
 * types, and on each close asks QueryHolder to drop the prepared query it keeps for that statement
 * object. It never returns a tracker. Unlike the query interceptors, it checks neither captureSql
 * nor transaction state, so this cleanup runs on every matched close.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.QueryHolder;

public class ClosePreparedStatementInterceptorDefinition extends TracingInterceptorDefinition {
    /**
     * Per-instance flag that only ever goes from false to true, so only the first failure is
     * logged and later ones are silent.
     */
    private boolean isExceptionLogged = false;

    public ClosePreparedStatementInterceptorDefinition() {
        super(ClosePreparedStatementInterceptorDefinition.class.getName(),
        new AnyClassTypeMatcher(new InterfaceTypeMatcher("java/sql/PreparedStatement"),
                                new InterfaceTypeMatcher("com/mysql/cj/jdbc/JdbcPreparedStatement"),
                                new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2PreparedStatement"),
                                new ClassMatcher("oracle/jdbc/driver/OraclePreparedStatement"),
                                new InterfaceTypeMatcher("oracle/jdbc/internal/OraclePreparedStatement"),
                                new ClassMatcher("weblogic/jdbc/wrapper/PreparedStatement"),
                                new ClassTypeMatcher("weblogic/jdbc/wrapper/PreparedStatement"),
                                new ClassMatcher("com/ibm/as400/access/AS400JDBCPreparedStatement"),
                                new ClassMatcher("com/ibm/as400/access/JDPreparedStatementProxy"),
                                new ClassMatcher("com/informix/jdbc/IfxPreparedStatement"),
                                new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerPreparedStatement")
            ), null,
        new MethodMatcher("close", "()V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thiz, Object[] args) {
        try{
            // A null receiver is skipped. removePreparedQuery is called statically, so this path
            // does not touch the thread's SequenceSpace.
            if(thiz!=null)
                QueryHolder.removePreparedQuery(thiz);
        }catch(Throwable th){
            // Any Throwable is caught here, so a cleanup error never escapes into the
            // application's close call.
            if(!isExceptionLogged) {
                JavaAgent.logger.warn("Exception in PreparedStatement close tracker, thisObj: "+thiz+" Exception: ", th);
                isExceptionLogged = true;
            }
        }
        return null;
    }
}

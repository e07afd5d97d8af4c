/*
 * Starts a PrepareStatementTracker when a connection prepares a statement or call, recording the
 * SQL text passed at prepare time. It matches java.sql.Connection and a list of driver connection
 * classes. The methods covered are the prepareStatement and prepareCall overloads plus Oracle's
 * allocatePreparedStatement and allocateCallableStatement. getTracker picks the SQL argument by
 * method and maps the intercepted class to a database component through getComponent's package
 * patterns, falling back to JDBC. Tracking needs captureSql on and an active transaction;
 * otherwise the stack is fed to the auto-discovery store.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.PrepareStatementTracker;

public class ConnectionInterceptorDefinition extends DBInterceptorDefinition{

    /**
     * Every descriptor takes the SQL String as its first parameter, which is why getTracker reads
     * args[0] for these overloads. The extra boolean, int, int[] or String[] parameters are
     * ignored.
     */
    private static final String[] PREPARESTATEMENT_METHOD_DESC = new String[]{
            "(Ljava/lang/String;)Ljava/sql/PreparedStatement;",
            "(Ljava/lang/String;Z)Ljava/sql/PreparedStatement;",
            "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;",
            "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;",
            "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;",
            "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;",
            "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;"
    };

    public ConnectionInterceptorDefinition() {
        super(ConnectionInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("java/sql/Connection"),
                        new ClassMatcher("com/mysql/jdbc/ConnectionImpl"),
                        new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2Connection"),
                        new ClassMatcher("oracle/jdbc/driver/OracleConnection"),
                        new ClassMatcher("com/ibm/ws/rsadapter/jdbc/WSJdbcConnection"),
                        new ClassMatcher("oracle/jdbc/driver/T4CDriverExtension"),
                        new ClassMatcher("weblogic/jdbc/wrapper/Connection"),
                        new ClassTypeMatcher("weblogic/jdbc/wrapper/Connection"),
                        new ClassMatcher("org/postgresql/jdbc2/AbstractJdbc2Connection"),
                        new ClassMatcher("org/postgresql/jdbc3/AbstractJdbc3Connection"),
                        new ClassMatcher("org/postgresql/jdbc/PgConnection"),
                        new ClassMatcher("com/yugabyte/jdbc/PgConnection"),
                        new ClassMatcher("com/sybase/jdbc2/jdbc/SybConnection"),
                        new ClassMatcher("com/sybase/jdbc3/jdbc/SybConnection"),
                        new ClassMatcher("com/sybase/jdbc4/jdbc/SybConnection"),
                        new ClassMatcher("com/sybase/jdbc4/jdbc/SybConnectionProxy"),
                        new ClassMatcher("com/ibm/as400/access/AS400JDBCConnection"),
                        new ClassMatcher("com/ibm/as400/access/JDConnectionProxy"),
                        new ClassMatcher("com/informix/jdbc/IfxSqliConnect"),
                        new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerConnection")),
                null,
                new ManyMethodMatcher(new MethodMatcher("prepareStatement",PREPARESTATEMENT_METHOD_DESC),
                        new MethodMatcher("allocatePreparedStatement", new String[] {
                                "(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;II)Loracle/jdbc/driver/OraclePreparedStatement;",
                                "(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;Ljava/util/Properties;)Loracle/jdbc/driver/OraclePreparedStatement;"
                        }),
                        new MethodMatcher("allocateCallableStatement", new String[] {
                                "(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;II)Loracle/jdbc/driver/OracleCallableStatement;",
                                "(Loracle/jdbc/driver/PhysicalConnection;Ljava/lang/String;Ljava/util/Properties;)Loracle/jdbc/driver/OracleCallableStatement;"
                        }),
                        new MethodMatcher("prepareCall", "(Ljava/lang/String;)Ljava/sql/CallableStatement;"),
                        new MethodMatcher("prepareCall", "(Ljava/lang/String;II)Ljava/sql/CallableStatement;"),
                        new MethodMatcher("prepareCall", "(Ljava/lang/String;III)Ljava/sql/CallableStatement;")
                ));
    }

     @Override
     public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object[] args) {
         SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();

         // A null config is treated the same as captureSql off.
         if (seqSpace.getConfig()==null || !seqSpace.getConfig().captureSql) {
             return null;
         }

         if (seqSpace.isActiveTransaction()) {
             String sql = null;
             // Oracle's allocate methods take the PhysicalConnection first and the SQL second,
             // while the public prepare methods take the SQL first. For example,
             // allocatePreparedStatement(conn, "SELECT 1", 0, 0) yields args[1] = "SELECT 1", and
             // prepareStatement("SELECT 1") yields the same text from args[0].
             if("allocatePreparedStatement".equals(interceptedMethod) || "allocateCallableStatement".equals(interceptedMethod)){//No I18N
                 // The length checks mean a short argument array leaves sql null instead of
                 // throwing.
                 sql = (args.length>1)?(String)args[1]:null;//No I18N
             } else {
                 sql = (args.length>0)?(String)args[0]:null;//No I18N
             }

             // A null SQL, whether passed or missing, yields no tracker even inside a transaction.
             if (sql != null) {
                 // Patterns are tried longest first, and the first match wins. For example, a name
                 // such as org/postgresql/jdbc/PgConnection matches org/postgresql/.* and gives
                 // PGSQL, while a class outside every listed package falls back to JDBC.
                 return new PrepareStatementTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(interceptedClz, interceptedMethod, getComponent(interceptedClz)), sql);
             }
         } else {
             feedToStackTraceStore();
         }
         return null;
     }
}

/*
 * Decides, for each intercepted call on a JDBC statement, whether to start a StatementTracker,
 * record a batched query, or do nothing. getTracker reads the SequenceSpace from SEQUENCE_BOOK.
 * With no active transaction, it calls feedToStackTraceStore and returns null. With SQL capture
 * enabled, addBatch calls store query text in the query holder under the statement object, and
 * every other matched call gets a tracker built from pooled DB pointcut properties. The
 * no-argument constructor sets up matchers for java.sql.Statement and many driver types, and the
 * four-argument constructor lets subclasses supply their own.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutPropertiesPoolService;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.StatementTracker;
import com.calvodex.apminsight.agent.util.StringUtils;

public class StatementInterceptorDefinition extends DBInterceptorDefinition {

    /**
     * JVM descriptors of the four execute overloads that take SQL text and return boolean: SQL
     * alone, SQL with an int, SQL with an int array, and SQL with a String array.
     */
    private static final String[] EXECUTE_METHOD_DESC = {
            "(Ljava/lang/String;)Z",
            "(Ljava/lang/String;I)Z",
            "(Ljava/lang/String;[I)Z",
            "(Ljava/lang/String;[Ljava/lang/String;)Z"
    };

    /**
     * The same four SQL-taking overloads, for executeUpdate returning int.
     */
    private static final String[] EXECUTEUPADTE_METHOD_DESC = {
            "(Ljava/lang/String;)I",
            "(Ljava/lang/String;I)I",
            "(Ljava/lang/String;[I)I",
            "(Ljava/lang/String;[Ljava/lang/String;)I"
    };

    public static final String STMT_EXECUTEBATCH = "executeBatch";

    /**
     * addBatch is matched with both the (String) and the () descriptors, so the no-argument form
     * reaches getTracker without a String argument and falls into the text-extraction branch.
     */
    public StatementInterceptorDefinition() {
        this(StatementInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("java/sql/Statement"),
                        new InterfaceTypeMatcher("com/mysql/cj/jdbc/JdbcStatement"),
                        new ClassMatcher("com/mysql/cj/jdbc/StatementImpl"),
                        new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2Statement"),
                        new InterfaceTypeMatcher("com/mysql/jdbc/Statement"),
                        new ClassMatcher("oracle/jdbc/driver/OracleStatement"),
                        new InterfaceTypeMatcher("oracle/jdbc/internal/OracleStatement"),
                        new ClassMatcher("weblogic/jdbc/wrapper/Statement"),
                        new ClassTypeMatcher("weblogic/jdbc/wrapper/Statement"),
                        new ClassMatcher("org/postgresql/jdbc3/AbstractJdbc3Statement"),
                        new ClassMatcher("org/postgresql/jdbc2/AbstractJdbc2Statement"),
                        new ClassTypeMatcher("org/postgresql/jdbc/PgStatement"),
                        new ClassMatcher("com/yugabyte/jdbc/PgStatement"),
                        new ClassMatcher("com/sybase/jdbc2/jdbc/SybStatement"),
                        new ClassMatcher("com/sybase/jdbc3/jdbc/SybStatement"),
                        new ClassMatcher("com/sybase/jdbc4/jdbc/SybStatement"),
                        new ClassMatcher("com/ibm/as400/access/AS400JDBCStatement"),
                        new ClassMatcher("com/ibm/as400/access/JDStatementProxy"),
                        new ClassMatcher("com/informix/jdbc/IfxStatement"),
                        new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerStatement")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("execute", EXECUTE_METHOD_DESC),
                        new MethodMatcher("executeUpdate", EXECUTEUPADTE_METHOD_DESC),
                        new MethodMatcher("executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;"),
                        new MethodMatcher("addBatch", new String[]{"(Ljava/lang/String;)V", "()V"}),
                        new MethodMatcher("executeBatch", "()[I")
                )
        );
    }

    public StatementInterceptorDefinition(String name, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher,
                                          MethodMatcher includeMethodMatcher) {
        super(name, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
    }

    @Override
    public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object args[]) {
        // This one SequenceSpace supplies the transaction state, the config and the query holder
        // used below.
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // Outside an active transaction no tracker is made; the call only goes to
        // feedToStackTraceStore.
        if (!seqSpace.isActiveTransaction()) {
            feedToStackTraceStore();
            return null;
        } else if (seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
            // addBatch never yields a tracker; it only records query text against thisObj, and
            // then returns null.
            if ("addBatch".equals(interceptedMethod)) {
                // addBatch(String) carries the SQL itself as its first argument.
                if (args != null && args.length > 0 && args[0] instanceof String) {
                    seqSpace.getQueryHolder().addBatchQuery(thisObj, (String) args[0]);
                } else {
                    // For the no-argument addBatch on a MySQL class, the SQL is taken from
                    // thisObj.toString() after the first ": ". Example: "Stmt: SELECT 1" (length
                    // 14) gives colonIndex 4; 4 is less than 12, so substring(6) yields "SELECT
                    // 1". A separator that is missing, at index 0, or at the very end is rejected.
                    if (interceptedClz.contains("mysql")) {
                        String objStr = thisObj.toString();
                        int colonIndex = objStr.indexOf(": ");
                        if (colonIndex > 0 && colonIndex < (objStr.length() - 2)) {
                            String tempQuery = objStr.substring(colonIndex + 2);
                            // Text that StringUtils.isEmptyString rejects is not recorded.
                            if (!StringUtils.isEmptyString(tempQuery)) {
                                seqSpace.getQueryHolder().addBatchQuery(thisObj, tempQuery);
                            }
                        }
                    } else if(thisObj.getClass().getSimpleName().equals("PgPreparedStatement")) {
                        // The test is on the runtime class's simple name, not on interceptedClz,
                        // and the whole toString() is stored as the query.
                        seqSpace.getQueryHolder().addBatchQuery(thisObj, thisObj.toString());
                    }else {
                        // For any other driver, a no-argument addBatch records nothing and is only
                        // logged.
                        JavaAgent.logger.warn("[StatementInterceptorDefinition] Could not extract the batch query for class: " + interceptedClz);
                    }
                }
                return null;
            } else {
                // The last argument is true only when this definition is a
                // PreparedStatementInterceptorDefinition. The component comes from getComponent
                // for the intercepted class.
                return new StatementTracker(PointcutPropertiesPoolService.getOrCreateDBPointcutProperties(interceptedClz, interceptedMethod, getComponent(interceptedClz)), thisObj, args, this instanceof PreparedStatementInterceptorDefinition);
            }
        }
        // Reached in an active transaction when the config is null or captureSql is false, so the
        // call is not tracked.
        return null;
    }

}

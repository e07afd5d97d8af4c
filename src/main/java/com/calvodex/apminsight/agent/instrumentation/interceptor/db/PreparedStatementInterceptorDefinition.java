/*
 * Instruments the no-argument execute, executeQuery, executeUpdate and executeBatch calls on
 * prepared statement types from a range of JDBC drivers, and reuses all of
 * StatementInterceptorDefinition's tracker logic. The constructor hands the parent its class name,
 * a class matcher that accepts any of the listed types, and a method matcher. When one of these
 * calls is intercepted, the inherited getTracker builds a StatementTracker whose prepared flag is
 * true, because this object is an instance of this subclass.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Overrides nothing; being an instance of this type only changes the last argument the parent
 * passes to StatementTracker.
 */
public class PreparedStatementInterceptorDefinition extends StatementInterceptorDefinition {
    /**
     * The name is interned here, while the parent's no-argument constructor passes its own class
     * name unchanged.
     */
    public PreparedStatementInterceptorDefinition() {
        // The exclude matcher is null. The method descriptors take no arguments, so the SQL-string
        // overloads are left to StatementInterceptorDefinition's own matcher. So is addBatch(): that
        // matcher covers it on every prepared statement, and each batch entry is recorded once.
        super(PreparedStatementInterceptorDefinition.class.getName().intern(),
                new AnyClassTypeMatcher(
                        new InterfaceTypeMatcher("java/sql/PreparedStatement"),
                        new InterfaceTypeMatcher("com/mysql/cj/jdbc/JdbcPreparedStatement"),
                        new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2PreparedStatement"),
                        new ClassMatcher("oracle/jdbc/driver/OraclePreparedStatement"),
                        new InterfaceTypeMatcher("oracle/jdbc/internal/OraclePreparedStatement"),
                        new ClassMatcher("weblogic/jdbc/wrapper/PreparedStatement"),
                        new ClassTypeMatcher("weblogic/jdbc/wrapper/PreparedStatement"),
                        new ClassMatcher("org/postgresql/jdbc2/AbstractJdbc2Statement"),
                        new ClassMatcher("org/postgresql/jdbc/PgPreparedStatement"),
                        new ClassMatcher("com/yugabyte/jdbc/PgPreparedStatement"),
                        new ClassMatcher("com/sybase/jdbc2/jdbc/SybPreparedStatement"),
                        new ClassMatcher("com/sybase/jdbc3/jdbc/SybPreparedStatement"),
                        new ClassMatcher("com/sybase/jdbc4/jdbc/SybPreparedStatement"),
                        new ClassMatcher("com/ibm/as400/access/AS400JDBCPreparedStatement"),
                        new ClassMatcher("com/ibm/as400/access/JDPreparedStatementProxy"),
                        new ClassMatcher("com/informix/jdbc/IfxPreparedStatement"),
                        new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerPreparedStatement")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("execute", "()Z"),
                        new MethodMatcher("executeQuery", "()Ljava/sql/ResultSet;"),
                        new MethodMatcher("executeUpdate", "()I"),
                        new MethodMatcher("executeBatch", "()[I")
                )
        );
    }
}

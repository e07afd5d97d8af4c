/*
 * Hooks close() on plain JDBC statements from the listed drivers and removes the batch queries
 * recorded for that statement from the current thread's QueryHolder. Like the prepared-statement
 * close hook, it returns no tracker. Unlike that hook, the cleanup goes through the thread's
 * SequenceSpace and runs only while a root tracker is present. Batches queued by a statement on a
 * thread with no root tracker are not removed here.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;

public class CloseStatementInterceptorDefinition extends TracingInterceptorDefinition {

    public CloseStatementInterceptorDefinition() {
        super(CloseStatementInterceptorDefinition.class.getName(),
        new AnyClassTypeMatcher(new InterfaceTypeMatcher("java/sql/Statement"),
                                new InterfaceTypeMatcher("com/mysql/cj/jdbc/JdbcStatement"),
                                new InterfaceTypeMatcher("com/ibm/db2/jcc/DB2Statement"),
                                new ClassMatcher("oracle/jdbc/driver/OracleStatement"),
                                new InterfaceTypeMatcher("oracle/jdbc/internal/OracleStatement"),
                                new ClassMatcher("weblogic/jdbc/wrapper/Statement"),
                                new ClassTypeMatcher("weblogic/jdbc/wrapper/Statement"),
                                new ClassMatcher("org/postgresql/jdbc2/AbstractJdbc2Statement"),
                                new ClassMatcher("com/sybase/jdbc2/jdbc/SybStatement"),
                                new ClassMatcher("com/sybase/jdbc3/jdbc/SybStatement"),
                                new ClassMatcher("com/sybase/jdbc4/jdbc/SybStatement"),
                                new ClassMatcher("com/ibm/as400/access/AS400JDBCStatement"),
                                new ClassMatcher("com/ibm/as400/access/JDStatementProxy"),
                                new ClassMatcher("com/informix/jdbc/IfxStatement"),
                                new InterfaceTypeMatcher("com/microsoft/sqlserver/jdbc/ISQLServerStatement")
            ), null,
        new MethodMatcher("close", "()V"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thiz, Object[] args) {

        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();

        // getQueryHolder is reached only when a root tracker exists, and the closing statement
        // object itself is the key passed to removeBatchQueries.
        if (seqSpace.getRootTracker() != null) {
            seqSpace.getQueryHolder().removeBatchQueries(thiz);
        }
        return null;
    }
}

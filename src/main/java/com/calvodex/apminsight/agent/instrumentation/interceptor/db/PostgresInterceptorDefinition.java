/*
 * Records rows fetched by the listed Postgres-style statement classes by hooking createResultSet
 * with any descriptor. It creates no tracker of its own. It updates the thread's currently open
 * tracker only when that tracker is a StatementTracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.db.StatementTracker;

import java.util.List;

public class PostgresInterceptorDefinition extends TracingInterceptorDefinition {

    public PostgresInterceptorDefinition() {
        super(PostgresInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("org/postgresql/jdbc4/Jdbc4Statement"),
                                          new ClassMatcher("org/postgresql/jdbc/PgStatement"),
                                          new ClassMatcher("com/yugabyte/jdbc/PgStatement")),
                null,
                new MethodMatcher("createResultSet", "/.*/"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        try {
            Tracker t = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();

            if (t instanceof StatementTracker) {
               // The count is the size of the list in args[2], used only when more than three
               // arguments are passed; otherwise -1 is stored. For example, four arguments with a
               // 12-element list at index 2 store 12.
               int rows = args.length > 3 ? ((List<?>)args[2]).size() : -1;
               ((StatementTracker)t).setRowsFetchedCount(rows);
            }
        } catch (ClassCastException cce) {
            // A third argument that is not a List ends here, and no count is set for this call.
            JavaAgent.logger.debug("[PgConnect/Yugabyte] Arg 3 is not a list. " + args[2].getClass().getName()); // No I18N
        } catch (Exception e) {
            // Any other failure, such as a null list, is logged at debug and swallowed, so the
            // driver's call carries on.
            JavaAgent.logger.debug("[PgConnect/Yugabyte] Unable to fetch postgres/yugabyte rows fetched count. Exception: " + e.getMessage()); // No I18N
        }
        return null;
    }
}

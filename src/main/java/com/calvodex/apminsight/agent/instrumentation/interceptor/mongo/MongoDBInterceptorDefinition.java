/*
 * Traces the legacy MongoDB DBCollection API: find, insert, remove and update calls on
 * DBCollection or DBCollectionImpl open a MongoDBTracker during an active transaction when
 * captureSql is on. The check on the current open tracker stops a matched method running inside
 * another matched method from opening a second MongoDBTracker, so one call chain yields one
 * tracker.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.mongo;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.mongodb.MongoDBTracker;

/**
 * Interceptor for instrumenting MongoDB queries
 */
public class MongoDBInterceptorDefinition extends DBInterceptorDefinition {

    /**
     * Each method is matched by name plus an explicit descriptor list, so only the listed
     * overloads are instrumented; find, for example, is hooked with no arguments, a query, a query
     * plus projection, or a query plus DBCollectionFindOptions.
     */
    public MongoDBInterceptorDefinition() {
        super(MongoDBInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("com/mongodb/DBCollection"), new ClassMatcher("com/mongodb/DBCollectionImpl")),
                null,
                new ManyMethodMatcher(new MethodMatcher("find", new String[]{"()Lcom/mongodb/DBCursor;",
                        "(Lcom/mongodb/DBObject;)Lcom/mongodb/DBCursor;",
                        "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;)Lcom/mongodb/DBCursor;",
                        "(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionFindOptions;)Lcom/mongodb/DBCursor;"}),
                        new MethodMatcher("insert", new String[]{"(Ljava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
                                "(Lcom/mongodb/DBObject;Lcom/mongodb/InsertOptions;)Lcom/mongodb/WriteResult;" }),
                        new MethodMatcher("remove", new String[]{"(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;",
                                "(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
                                "(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionRemoveOptions;)Lcom/mongodb/WriteResult;"}),
                        new MethodMatcher("update", new String[]{"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
                                "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;ZLcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
                                "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionUpdateOptions;)Lcom/mongodb/WriteResult;"})
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        Tracker currOpenTracker = seqSpace.getCurrentOpenTracker();
        // All three must hold: the open tracker is not a MongoDBTracker, a config exists, and
        // captureSql is set. A null open tracker fails instanceof, so it passes the first check.
        if(!(currOpenTracker instanceof MongoDBTracker) && seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
            if (seqSpace.isActiveTransaction()) {
                // The full argument array is handed to the tracker rather than a pre-extracted
                // filter string, along with the method name.
                return new MongoDBTracker(new DBPointcutProperties(className, methodName, Component.MONGODB), thisObj, args, methodName);
            } else{
                // Without an active transaction the call is only fed to the stack-trace store.
                feedToStackTraceStore();
            }
        }

        // Null is returned whenever a MongoDBTracker is already open, capture is off or no
        // transaction is active.
        return null;
    }
}

/*
 * Traces MongoDB 4.x driver operations: calls to MongoCollection query and write methods open a
 * MongoDB4xTracker carrying the operation name and its filter text, while getConnection calls on
 * the driver's internal server classes only look up the tracker already made for the operation and
 * stamp it with the server address read by reflection. Nothing is tracked unless the current
 * SequenceSpace has a config with captureSql set, and collection operations outside an active
 * transaction go to the stack-trace store instead. The address goes to whichever MongoDB4xTracker
 * is current, open or most recently closed.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.mongo;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.mongodb.MongoDB4xTracker;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Field;

/**
 * Interceptor for instrumenting MongoDB queries on version 4.x.x
 */
public class MongoDB4xInterceptorDefinition extends DBInterceptorDefinition {

    /**
     * Collection methods are matched through the MongoCollection interface, with and without a
     * leading ClientSession argument; getConnection is matched on DefaultServer and
     * DefaultServerConnection in its callback, no-argument and OperationContext forms.
     */
    public MongoDB4xInterceptorDefinition() {
        super(MongoDB4xInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("com/mongodb/client/MongoCollection"),
                        new ClassMatcher("com/mongodb/internal/connection/DefaultServer"),
                        new ClassMatcher("com/mongodb/internal/connection/DefaultServerConnection")),
                null,
                new ManyMethodMatcher(new MethodMatcher("find", new String[]{"(Lorg/bson/conversions/Bson;Ljava/lang/Class;)Lcom/mongodb/client/FindIterable;",
                        "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Class;)Lcom/mongodb/client/FindIterable;"}),
                        new MethodMatcher("insertOne", new String[]{"(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)Lcom/mongodb/client/result/InsertOneResult;",
                                "(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)Lcom/mongodb/client/result/InsertOneResult;"}),
                        new MethodMatcher("insertMany", new String[]{"(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)Lcom/mongodb/client/result/InsertManyResult;",
                                "(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)Lcom/mongodb/client/result/InsertManyResult;"}),
                        new MethodMatcher("deleteOne", new String[]{"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
                                "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;"}),
                        new MethodMatcher("deleteMany", new String[]{"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
                                "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;"}),
                        new MethodMatcher("updateOne", new String[]{"(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;"}),
                        new MethodMatcher("updateMany", new String[]{"(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;"}),
                        new MethodMatcher("replaceOne", new String[]{"(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;",
                                "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;"}),
                        new MethodMatcher("countDocuments", new String[]{"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
                                "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J"}),
                        new MethodMatcher("distinct", new String[]{"(Ljava/lang/String;Lorg/bson/conversions/Bson;Ljava/lang/Class;)Lcom/mongodb/client/DistinctIterable;",
                                "(Lcom/mongodb/client/ClientSession;Ljava/lang/String;Lorg/bson/conversions/Bson;Ljava/lang/Class;)Lcom/mongodb/client/DistinctIterable;"}),
                        new MethodMatcher("getConnection", new String[]{"(Lcom/mongodb/internal/async/SingleResultCallback;)V",
                                "()Lcom/mongodb/internal/connection/Connection;",
                                "(Lcom/mongodb/internal/connection/OperationContext;)Lcom/mongodb/internal/connection/Connection;"})


                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        // A missing config or captureSql being off disables both branches, so no tracker is made
        // and no stack trace is fed.
        if (seqSpace.getConfig() != null && seqSpace.getConfig().captureSql) {
            if (methodName.equals("getConnection")) {
                // The open tracker is tried first; if it is absent or of another kind, the most
                // recently closed tracker is used, which covers a connection obtained after the
                // operation's tracker has already closed.
                Tracker targetTracker = seqSpace.getCurrentOpenTracker();
                if (targetTracker == null || !(targetTracker instanceof MongoDB4xTracker)) {
                    targetTracker = seqSpace.getCurrentClosedTracker();
                }
                if (targetTracker != null && targetTracker instanceof MongoDB4xTracker) {
                    try {
                        // getDeclaredField only sees fields declared by the exact runtime class,
                        // not inherited ones, so a class without its own serverId field fails here
                        // and falls through to the warning below.
                        Field serverIdField = thisObj.getClass().getDeclaredField("serverId");
                        serverIdField.setAccessible(true);
                        Object serverDesc = serverIdField.get(thisObj);
                        // The same variable is reused for the address field of the serverId
                        // object, and that value's toString becomes the stored address.
                        serverIdField = serverDesc.getClass().getDeclaredField("address");
                        serverIdField.setAccessible(true);
                        String serverAddress = serverIdField.get(serverDesc).toString();
                        // Throwing sends an empty address down the same logging path as a
                        // reflection failure, so the tracker is never given an empty value.
                        if (StringUtils.isEmptyString(serverAddress)) {
                            throw new Exception("Empty server address");
                        }
                        ((MongoDB4xTracker) targetTracker).setServerAddress(serverAddress);
                    } catch (Exception e) {
                        // Every failure here, including a null serverId or address, only logs a
                        // warning; setServerAddress is not called, so the tracker keeps whatever
                        // address it had.
                        JavaAgent.logger.warn("[MongoDB4xInterceptor] Unable to extract server address for operation " + methodName + ". Exception : " + e.getMessage());
                    }
                }
                // getConnection never produces a tracker of its own, whether or not the address
                // was found.
                return null;
            } else if (seqSpace.isActiveTransaction()) {
                // For insertOne and insertMany, or when args is null, the filter stays empty
                // because those arguments hold documents rather than a filter.
                String filter = "";
                int filter_index = 0;
                if (args != null && !methodName.startsWith("insert")) {
                    // The session is detected when the runtime class of the first argument
                    // implements com.mongodb.client.ClientSession. Any other first argument
                    // leaves the index at 0.
                    filter_index = isClientSession(args[0].getClass()) ? 1 : 0;
                    // distinct takes a field name before its filter, so the index moves one
                    // further: distinct(session, "name", filter, type) gives 1 then 2, and
                    // distinct("name", filter, type) gives 0 then 1. For the other methods the
                    // first non-session argument is the filter, for example updateOne(filter,
                    // update, options) reads args[0].
                    filter_index = methodName.equals("distinct") ? filter_index + 1 : filter_index;
                    filter = args[filter_index].toString();
                }
                // The tracker gets the operation name alongside the filter text, with MONGODB as
                // the component in its pointcut properties.
                return new MongoDB4xTracker(new DBPointcutProperties(className, methodName, Component.MONGODB), thisObj, filter, methodName);
            } else {
                // Outside an active transaction the call is recorded through feedToStackTraceStore
                // instead, and null is returned.
                feedToStackTraceStore();
            }
        }

        return null;
    }

    /**
     * Walks the type, then each of its interfaces, then its superclass, comparing names as
     * strings; null ends a branch, which happens above Object and above every interface. A session
     * class implementing an interface that extends ClientSession is found by descending through
     * that interface.
     */
    private static boolean isClientSession(Class<?> type) {
        if (type == null) {
            return false;
        }
        if (type.getName().equals("com.mongodb.client.ClientSession")) {
            return true;
        }
        for (Class<?> iface : type.getInterfaces()) {
            if (isClientSession(iface)) {
                return true;
            }
        }
        return isClientSession(type.getSuperclass());
    }
}

/*
 * Opens a tracker at the entry of each asynchronous MongoDB read, write or explainable-read
 * operation. Any class implementing one of the three operation interfaces has its executeAsync
 * method matched in either of two forms: one takes a write binding and the other a read binding,
 * and both take a result callback. Every matched call gets a fresh MongoReactiveOperationsTracker
 * tagged as the async MongoDB component. The execution interceptor in this package expects to find
 * trackers of this type when a callback later reports its result.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.reactive;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.mongodb.reactive.MongoReactiveOperationsTracker;

/**
 * For entry points to mongo ops
 *
 */
public class MongoReactiveOperationsInterceptorDefinition extends TracingInterceptorDefinition {
    public MongoReactiveOperationsInterceptorDefinition() {
        super(MongoReactiveOperationsInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                                new InterfaceTypeMatcher("com/mongodb/internal/operation/AsyncWriteOperation"),
                                new InterfaceTypeMatcher("com/mongodb/internal/operation/AsyncReadOperation"),
                                new InterfaceTypeMatcher("com/mongodb/internal/operation/AsyncExplainableReadOperation")
                        ),
                        null,
                        new ManyMethodMatcher(
                                new MethodMatcher("executeAsync", new String[]{
                                        "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V",
                                        "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V"
                                })
                        )
                );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] methodParams) {
        // The anonymous subclass overrides only getComponent, so the class and method names still
        // come from BasicPointcutProperties while the component reported is MONGODB_ASYNC rather
        // than whatever the base class returns.
        return new MongoReactiveOperationsTracker(new BasicPointcutProperties(className, methodName) {
            @Override
            public Component getComponent() {
                return Component.MONGODB_ASYNC;
            }
        }, thisObj, methodParams);
    }
}

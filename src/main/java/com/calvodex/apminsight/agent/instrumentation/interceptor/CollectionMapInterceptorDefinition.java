package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Hooks the constructors of collections and maps while the memory leak on-demand collection
 * recorder runs (InterceptorDefinitionFactory adds and removes it), and hands each new collection
 * or map to the leak detection. It never makes a tracker.
 */
public class CollectionMapInterceptorDefinition extends MethodInterceptorDefinition {

    public static final String name = CollectionMapInterceptorDefinition.class.getName();

    public CollectionMapInterceptorDefinition() {
        super(name,
                new AnyClassTypeMatcher(new InterfaceTypeMatcher("java/util/Collection"), new InterfaceTypeMatcher("java/util/Map")),
                null,
                new MethodMatcher("<init>", "/.*/"));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        if (thisObj != null) {
            AutomaticLeakDetection.OnDemandCollectionRecorder.getInstance().addToRouter(thisObj);
            AutomaticLeakDetection.getInstance().addToTracer(thisObj);
        }
        return null;
    }
}

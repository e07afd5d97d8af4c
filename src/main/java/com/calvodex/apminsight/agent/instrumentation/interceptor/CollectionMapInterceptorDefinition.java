package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

/**
 * Hooks the constructors of collections and maps while the memory leak on-demand collection
 * recorder runs (InterceptorDefinitionFactory adds and removes it), and hands each new collection
 * or map to the leak detection when the constructor of its own class returns: before that its
 * fields are not set (an ArrayList's hashCode then throws), and the object monitor keys its map by
 * the object. The tracker it makes is never part of a sequence.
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
        // The constructors of its superclasses return before its own fields are set.
        if (thisObj == null || !thisObj.getClass().getName().equals(className.replace('/', '.'))) {
            return null;
        }
        return new CollectionMapTracker(thisObj);
    }

    private static class CollectionMapTracker extends DefaultTracker implements VoidTracker {

        private final Object collection;

        CollectionMapTracker(Object collection) {
            super(null, null, null);
            this.collection = collection;
        }

        @Override
        public void quit(int opcode, Object returnValue) {
            super.quit(opcode, returnValue);
            AutomaticLeakDetection.OnDemandCollectionRecorder.getInstance().addToRouter(collection);
            AutomaticLeakDetection.getInstance().addToTracer(collection);
        }
    }
}

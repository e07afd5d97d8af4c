package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the class-based interceptor definitions that apply to a class. Every
 * MethodInterceptorDefinition registers itself here when built, so the definitions that
 * InterceptorDefinitionFactory makes at run time (custom, auto-instrumented, the collection
 * recorder) are found as well. Safe for use from any thread.
 */
public final class InterceptorDefinitionIndex {

    private static final InterceptorDefinitionIndex INSTANCE = new InterceptorDefinitionIndex();

    /**
     * By pointcut name; a later definition of the same name replaces the earlier one, as it does
     * in the factory.
     */
    private final Map<String, MethodInterceptorDefinition> definitions = new ConcurrentHashMap<String, MethodInterceptorDefinition>();

    /**
     * Set while this thread asks the factory, so that a lookup made while the factory is being
     * built does not build it again.
     */
    private final ThreadLocal<Boolean> askingFactory = new ThreadLocal<Boolean>();

    private InterceptorDefinitionIndex() {
    }

    public static InterceptorDefinitionIndex getInstance() {
        return INSTANCE;
    }

    void register(MethodInterceptorDefinition definition) {
        if (definition.getName() != null) {
            definitions.put(definition.getName(), definition);
        }
    }

    /**
     * @param internalName    internal name of the class, e.g. {@code com/acme/OrderDao}
     * @param superClassNames internal names of its superclasses, nearest first, or null when
     *                        unknown (then only the class's own name is matched)
     * @param interfaceNames  internal names of every interface it implements, directly, through its
     *                        superclasses or through superinterfaces, or null when unknown
     * @return the class-based definitions that apply to the class and are still registered with
     * the factory; never null. Annotation definitions are not included.
     */
    public List<InterceptorDefinition> lookup(String internalName, String[] superClassNames, String[] interfaceNames) {
        List<InterceptorDefinition> result = new ArrayList<InterceptorDefinition>();
        if (internalName == null) {
            return result;
        }
        for (MethodInterceptorDefinition definition : definitions.values()) {
            if (definition.matchesClass(internalName, superClassNames, interfaceNames) && isRegistered(definition)) {
                result.add(definition);
            }
        }
        return result;
    }

    /**
     * A definition counts while the factory resolves its name to it (not once removed or
     * replaced). Without a running agent there is no factory, and every definition counts.
     */
    private boolean isRegistered(MethodInterceptorDefinition definition) {
        if (askingFactory.get() != null || JavaAgent.getInstance() == null) {
            return true;
        }
        askingFactory.set(Boolean.TRUE);
        try {
            return InterceptorDefinitionFactory.getInstance().getInterceptorDefinition(definition.getName()) == definition;
        } finally {
            askingFactory.remove();
        }
    }
}

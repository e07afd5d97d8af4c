package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * A definition that chooses classes by a class matcher and their methods by include and exclude
 * method matchers. Each one registers itself with InterceptorDefinitionIndex when built, so the
 * index also knows the definitions made at run time.
 */
public abstract class MethodInterceptorDefinition extends InterceptorDefinition {

    /**
     * Every method, with any descriptor.
     */
    public static final MethodMatcher ALL_METHOD_MATCHER = new MethodMatcher("/.*/", "/.*/");

    private final ClassTypeMatcher classMatcher;
    private final MethodMatcher excludeMethodMatcher;

    protected MethodInterceptorDefinition(String name, ClassTypeMatcher classMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
        super(name, includeMethodMatcher);
        this.classMatcher = classMatcher;
        this.excludeMethodMatcher = excludeMethodMatcher;
        InterceptorDefinitionIndex.getInstance().register(this);
    }

    /**
     * @param internalName    internal name of the class
     * @param superClassNames its superclass chain, or null when unknown
     * @param interfaceNames  every interface it implements (transitively), or null when unknown
     * @return true if this definition applies to the class
     */
    public boolean matchesClass(String internalName, String[] superClassNames, String[] interfaceNames) {
        return classMatcher != null && classMatcher.matches(internalName, superClassNames, interfaceNames);
    }

    @Override
    public boolean matchesMethod(String name, String descriptor) {
        return super.matchesMethod(name, descriptor) && (excludeMethodMatcher == null || !excludeMethodMatcher.matches(name, descriptor));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name=" + getName() + ", class=" + classMatcher + ", include=" + includeMethodMatcher
                + (excludeMethodMatcher != null ? ", exclude=" + excludeMethodMatcher : "") + "]";
    }
}

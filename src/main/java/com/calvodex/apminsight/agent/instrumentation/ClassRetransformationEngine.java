package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinitionIndex;
import com.calvodex.org.objectweb.asm.Type;

import java.lang.annotation.Annotation;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Retransforms loaded classes that escaped the class transformer: those loaded before it was
 * registered, and those that got a definition after they were loaded. Retransformation passes the
 * original bytes through {@link ClassTransformer} again. Nothing here throws to the caller.
 */
public class ClassRetransformationEngine {

    private static final int BATCH_SIZE = 50;

    private final Instrumentation inst;

    /**
     * Internal class names or class name patterns queued for retransformation.
     */
    private final Set<String> escapedClassNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Classes the JVM refused to retransform; they are not tried again.
     */
    private final Set<Class<?>> failedClasses = Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>());

    private boolean loadedClassesScanned = false;

    public ClassRetransformationEngine(Instrumentation inst) {
        this.inst = inst;
    }

    /**
     * Queues a class for the next {@link #retransformEscaped()}. Only queues, since it is called
     * while definitions are being built, possibly while a class is being defined.
     *
     * @param className internal class name, or a class name pattern as custom definitions use
     */
    public void retransformIfEscapedFromInstrumentation(String className) {
        if (className != null) {
            escapedClassNames.add(className);
        }
    }

    /**
     * Retransforms the loaded classes named by the queued names. The first call also retransforms
     * every loaded class that a class-based definition matches but the transformer has not woven.
     */
    public synchronized void retransformEscaped() {
        try {
            List<String> queued = new ArrayList<String>(escapedClassNames);
            escapedClassNames.removeAll(queued);
            if (!ClassTransformer.isInstalled()) {
                return;
            }
            boolean scanDefinitions = !loadedClassesScanned;
            loadedClassesScanned = true;
            if (queued.isEmpty() && !scanDefinitions) {
                return;
            }
            List<Pattern> patterns = new ArrayList<Pattern>(queued.size());
            for (String name : queued) {
                try {
                    patterns.add(Pattern.compile(name));
                } catch (PatternSyntaxException e) {
                    // Not a pattern: only an equal name matches.
                }
            }
            List<Class<?>> classes = new ArrayList<Class<?>>();
            for (Class<?> clz : inst.getAllLoadedClasses()) {
                if (!isRetransformable(clz)) {
                    continue;
                }
                String className = clz.getName().replace('.', '/');
                if (isQueued(className, queued, patterns)
                        || (scanDefinitions && !ClassTransformer.isWoven(clz.getClassLoader(), className) && matchesDefinition(clz, className, false))) {
                    classes.add(clz);
                }
            }
            retransform(classes);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ClassRetransformationEngine] Error while retransforming escaped classes. Exception: " + th);
        }
    }

    /**
     * Retransforms every loaded class that a definition matches and the transformer has not woven,
     * as after a late attach, when all of them were loaded before the transformer.
     */
    public synchronized void retransformAllClasses() {
        try {
            escapedClassNames.clear();
            if (!ClassTransformer.isInstalled()) {
                return;
            }
            loadedClassesScanned = true;
            List<Class<?>> classes = new ArrayList<Class<?>>();
            for (Class<?> clz : inst.getAllLoadedClasses()) {
                String className = clz.getName().replace('.', '/');
                if (isRetransformable(clz) && !ClassTransformer.isWoven(clz.getClassLoader(), className) && matchesDefinition(clz, className, true)) {
                    classes.add(clz);
                }
            }
            retransform(classes);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[ClassRetransformationEngine] Error while retransforming classes. Exception: " + th);
        }
    }

    private boolean isRetransformable(Class<?> clz) {
        return !clz.isArray() && !clz.isPrimitive() && !clz.isInterface() && !clz.getName().contains("$$Lambda")
                && inst.isModifiableClass(clz) && !InstrumentationFilter.isExcluded(clz.getName().replace('.', '/'))
                && !failedClasses.contains(clz);
    }

    private static boolean isQueued(String className, List<String> queued, List<Pattern> patterns) {
        if (queued.contains(className)) {
            return true;
        }
        for (Pattern pattern : patterns) {
            if (pattern.matcher(className).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if a class-based definition matches the class and one of its methods, or, with
     * annotations, an annotation definition matches an annotation of the class or of one of its
     * methods
     */
    private static boolean matchesDefinition(Class<?> clz, String className, boolean withAnnotations) {
        String[][] hierarchy = ClassTransformer.hierarchyOf(clz);
        List<InterceptorDefinition> classDefinitions = InterceptorDefinitionIndex.getInstance().lookup(className, hierarchy[0], hierarchy[1]);
        List<InterceptorDefinition> annotationDefinitions = withAnnotations ? InterceptorDefinitionFactory.getInstance().getAnnotationInterceptors()
                : Collections.<InterceptorDefinition>emptyList();
        if (classDefinitions.isEmpty() && annotationDefinitions.isEmpty()) {
            return false;
        }
        try {
            Method[] methods = clz.getDeclaredMethods();
            Constructor<?>[] constructors = clz.getDeclaredConstructors();
            for (InterceptorDefinition definition : classDefinitions) {
                for (Method method : methods) {
                    if (definition.matchesMethod(method.getName(), Type.getMethodDescriptor(method))) {
                        return true;
                    }
                }
                for (Constructor<?> constructor : constructors) {
                    if (definition.matchesMethod("<init>", Type.getConstructorDescriptor(constructor))) {
                        return true;
                    }
                }
            }
            if (annotationDefinitions.isEmpty()) {
                return false;
            }
            List<Annotation> annotations = new ArrayList<Annotation>();
            Collections.addAll(annotations, clz.getDeclaredAnnotations());
            for (Method method : methods) {
                Collections.addAll(annotations, method.getDeclaredAnnotations());
            }
            for (Annotation annotation : annotations) {
                String descriptor = Type.getDescriptor(annotation.annotationType());
                for (InterceptorDefinition definition : annotationDefinitions) {
                    if (definition instanceof AnnotationInterceptorDefinition && ((AnnotationInterceptorDefinition) definition).matchesAnnotation(descriptor)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable th) {
            // The methods of the class cannot be read (a missing type in a signature): let the
            // transformer decide from the class bytes.
            return !classDefinitions.isEmpty();
        }
    }

    private void retransform(List<Class<?>> classes) {
        if (classes.isEmpty()) {
            return;
        }
        int count = 0;
        for (int start = 0; start < classes.size(); start += BATCH_SIZE) {
            List<Class<?>> batch = classes.subList(start, Math.min(start + BATCH_SIZE, classes.size()));
            try {
                inst.retransformClasses(batch.toArray(new Class<?>[0]));
                count += batch.size();
            } catch (Throwable batchError) {
                for (Class<?> clz : batch) {
                    try {
                        inst.retransformClasses(clz);
                        count++;
                    } catch (Throwable th) {
                        failedClasses.add(clz);
                        JavaAgent.logger.warn("[ClassRetransformationEngine] Unable to retransform " + clz.getName() + ". Exception: " + th);
                    }
                }
            }
        }
        JavaAgent.logger.info("[ClassRetransformationEngine] Retransformed " + count + " of " + classes.size() + " classes.");
    }
}

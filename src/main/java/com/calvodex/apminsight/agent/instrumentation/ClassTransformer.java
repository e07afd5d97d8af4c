package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.asm.JarCollector;
import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinitionIndex;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnnotationMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.org.objectweb.asm.AnnotationVisitor;
import com.calvodex.org.objectweb.asm.ClassReader;
import com.calvodex.org.objectweb.asm.ClassVisitor;
import com.calvodex.org.objectweb.asm.ClassWriter;
import com.calvodex.org.objectweb.asm.Label;
import com.calvodex.org.objectweb.asm.MethodVisitor;
import com.calvodex.org.objectweb.asm.Opcodes;
import com.calvodex.org.objectweb.asm.Type;
import com.calvodex.org.objectweb.asm.commons.AdviceAdapter;
import com.calvodex.org.objectweb.asm.commons.JSRInlinerAdapter;
import com.calvodex.org.objectweb.asm.commons.Method;
import com.calvodex.org.objectweb.asm.tree.AbstractInsnNode;
import com.calvodex.org.objectweb.asm.tree.JumpInsnNode;
import com.calvodex.org.objectweb.asm.tree.LabelNode;
import com.calvodex.org.objectweb.asm.tree.LineNumberNode;
import com.calvodex.org.objectweb.asm.tree.LookupSwitchInsnNode;
import com.calvodex.org.objectweb.asm.tree.MethodNode;
import com.calvodex.org.objectweb.asm.tree.TableSwitchInsnNode;
import com.calvodex.org.objectweb.asm.tree.TryCatchBlockNode;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Array;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Weaves entry and exit probes into the methods that the interceptor definitions match, as classes
 * are defined or retransformed.
 * <p>
 * A woven method calls {@code JavaAgentHandler.enter} before its body, with the pointcut name, the
 * internal class name, the method name, the instance (null if static), a fresh array of the
 * arguments (primitives boxed) and the matched annotation values (null for class-based
 * definitions). At each return it calls {@code JavaAgentHandler.exit} with that call's result, the
 * return opcode and the boxed return value; a handler around the whole body calls
 * {@code JavaAgentHandler.exitOnError} with the throwable and rethrows it. When several definitions
 * match a method, their probes nest: entries in order, exits in reverse order. No field or method
 * is added, so the same weaving serves retransformation, which always starts from the original
 * bytes.
 * <p>
 * With transaction.trace.track.loop on when a class is woven, the loops of its woven methods get
 * probes too: {@code JavaAgentHandler.enterLoop} on the paths that enter a loop, and
 * {@code JavaAgentHandler.exitLoop} on every way out of it (see {@link LoopFinder}).
 * <p>
 * Annotation values are passed as {@code name=value} pairs separated by commas, those of the
 * method's matched annotations first, then those of the class's; an array value is written as
 * {@code [a, b]}.
 * <p>
 * The superclasses and interfaces that class matchers need are read from class bytes found
 * through the defining loader's resources, so no class is ever loaded here. Nothing thrown while
 * weaving leaves this class: the class then stays as it is.
 */
public class ClassTransformer implements ClassFileTransformer {

    private static final String HANDLER_CLASS = "com/calvodex/apminsight/agent/JavaAgentHandler"; //No I18N
    private static final Type HANDLER_TYPE = Type.getObjectType(HANDLER_CLASS);
    private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object"); //No I18N
    private static final Method ENTER_METHOD = new Method("enter", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;"); //No I18N
    private static final Method EXIT_METHOD = new Method("exit", "(Ljava/lang/Object;ILjava/lang/Object;)V"); //No I18N
    private static final Method EXIT_ON_ERROR_METHOD = new Method("exitOnError", "(Ljava/lang/Object;Ljava/lang/Throwable;)V"); //No I18N
    private static final Method ENTER_LOOP_METHOD = new Method("enterLoop", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;I)Ljava/lang/Object;"); //No I18N
    private static final Method EXIT_LOOP_METHOD = new Method("exitLoop", "(Ljava/lang/Object;)V"); //No I18N

    private static final AtomicInteger numberClzInstrumented = new AtomicInteger();

    /**
     * Names of the woven classes, per defining loader (null for the boot loader).
     */
    private static final Map<ClassLoader, Set<String>> wovenClasses = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Set<String>>());

    /**
     * Superclass and interfaces of the supertypes read so far, per loader.
     */
    private static final Map<ClassLoader, Map<String, ClassInfo>> classInfoCache = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, ClassInfo>>());

    private static volatile boolean installed = false;

    private static volatile boolean unsupportedVersionLogged = false;

    /**
     * Set while this thread transforms a class, so that classes loaded meanwhile pass untouched.
     */
    private static final ThreadLocal<boolean[]> IN_TRANSFORM = new ThreadLocal<boolean[]>() {
        @Override
        protected boolean[] initialValue() {
            return new boolean[1];
        }
    };

    /**
     * Locations of the code sources already handed to JarCollector.
     */
    private final Set<String> codeSourceLocations = new HashSet<String>();

    private final JavaAgent agent;

    public ClassTransformer(JavaAgent agent) {
        this.agent = agent;
        // Built here, before any class reaches transform, so that building the definitions never
        // happens inside a class definition.
        InterceptorDefinitionFactory.getInstance();
        warmUp();
        installed = true;
    }

    /**
     * @return the number of classes in which at least one method was woven
     */
    public static int getNumberClzInstrumented() {
        return numberClzInstrumented.get();
    }

    static boolean isInstalled() {
        return installed;
    }

    static boolean isWoven(ClassLoader loader, String className) {
        Set<String> names = wovenClasses.get(loader);
        return names != null && names.contains(className);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (className == null || classfileBuffer == null) {
            return null;
        }
        boolean[] inTransform = IN_TRANSFORM.get();
        if (inTransform[0]) {
            return null;
        }
        inTransform[0] = true;
        try {
            if (classBeingRedefined == null && protectionDomain != null) {
                collectCodeSource(protectionDomain.getCodeSource());
            }
            if (InstrumentationFilter.isExcluded(className)) {
                return null;
            }
            return weave(loader, className, classBeingRedefined, classfileBuffer);
        } catch (Throwable th) {
            try {
                JavaAgent.logger.log(Level.WARN, "[ClassTransformer] Unable to instrument class " + className, th);
            } catch (Throwable ignored) {
                // Nothing may reach the class definition.
            }
            return null;
        } finally {
            inTransform[0] = false;
        }
    }

    private void collectCodeSource(CodeSource codeSource) {
        JarCollector jarCollector = JarCollector.getInstance();
        if (codeSource == null || codeSource.getLocation() == null || !jarCollector.isCollectionEnabled()) {
            return;
        }
        synchronized (codeSourceLocations) {
            if (codeSourceLocations.add(codeSource.getLocation().toString())) {
                jarCollector.collect(codeSource);
            }
        }
    }

    private byte[] weave(ClassLoader loader, String className, Class<?> classBeingRedefined, byte[] classfileBuffer) {
        ClassReader reader;
        try {
            reader = new ClassReader(classfileBuffer);
        } catch (IllegalArgumentException e) {
            // A class file newer than the bytecode library knows: such classes stay as they are,
            // which is said once.
            if (!unsupportedVersionLogged) {
                unsupportedVersionLogged = true;
                JavaAgent.logger.warn("[ClassTransformer] Classes like " + className + " are not instrumented: " + e.getMessage());
            }
            return null;
        }
        if ((reader.getAccess() & (Opcodes.ACC_INTERFACE | Opcodes.ACC_MODULE)) != 0) {
            return null;
        }
        Map<String, List<String[]>> probes = findProbes(reader, loader, className, classBeingRedefined);
        if (probes.isEmpty()) {
            return null;
        }
        // Read at each class, so a refreshed setting holds for the classes woven from then on.
        boolean trackLoops = agent != null && agent.getAgentConfig() != null && agent.getAgentConfig().shouldTrackLoops();
        byte[] woven;
        try {
            woven = writeProbes(reader, loader, className, probes, trackLoops);
        } catch (RuntimeException e) {
            if (!trackLoops) {
                throw e;
            }
            // For instance a method that the loop probes make too large: the class is woven
            // without them.
            JavaAgent.logger.info("[ClassTransformer] Loops of " + className + " are not tracked: " + e);
            woven = writeProbes(reader, loader, className, probes, false);
        }
        if (wovenNames(loader).add(className)) {
            numberClzInstrumented.incrementAndGet();
        }
        JavaAgent.logger.info("[ClassTransformer] Instrumented " + className + " " + probes.keySet());
        return woven;
    }

    /**
     * @return the probes to weave, by method name and descriptor: for each, the pointcut name and the
     * annotation values (null for a class-based definition) of every definition matching it
     */
    private static Map<String, List<String[]>> findProbes(ClassReader reader, ClassLoader loader, String className, Class<?> classBeingRedefined) {
        Map<String, List<String[]>> probes = new HashMap<String, List<String[]>>();
        ClassScanner scan = new ClassScanner();
        reader.accept(scan, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        String[][] hierarchy = classBeingRedefined != null ? hierarchyOf(classBeingRedefined)
                : resolveHierarchy(loader, reader.getSuperName(), reader.getInterfaces());
        List<InterceptorDefinition> classDefinitions = InterceptorDefinitionIndex.getInstance().lookup(className, hierarchy[0], hierarchy[1]);
        List<AnnotationInterceptorDefinition> annotationDefinitions = new ArrayList<AnnotationInterceptorDefinition>();
        if (scan.hasAnnotations()) {
            for (InterceptorDefinition definition : InterceptorDefinitionFactory.getInstance().getAnnotationInterceptors()) {
                if (definition instanceof AnnotationInterceptorDefinition) {
                    annotationDefinitions.add((AnnotationInterceptorDefinition) definition);
                }
            }
        }
        if (classDefinitions.isEmpty() && annotationDefinitions.isEmpty()) {
            return probes;
        }

        for (MethodInfo method : scan.methods) {
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || "<clinit>".equals(method.name)) {
                continue;
            }
            boolean isConstructor = "<init>".equals(method.name);
            boolean isBridge = (method.access & Opcodes.ACC_BRIDGE) != 0;
            List<String[]> methodProbes = new ArrayList<String[]>(1);
            Set<String> pointcuts = new HashSet<String>();
            for (InterceptorDefinition definition : classDefinitions) {
                // A constructor is woven only for a definition that names it, not for one whose
                // pattern happens to accept any name.
                // A bridge method, which calls the method it stands for, is woven only for a
                // definition that names its exact descriptor.
                if (definition.matchesMethod(method.name, method.desc)
                        && (!isConstructor || !definition.matchesMethod("<init>_", method.desc))
                        && (!isBridge || !definition.matchesMethod(method.name, method.desc + "_"))
                        && pointcuts.add(definition.getName())) {
                    methodProbes.add(new String[]{definition.getName(), null});
                }
            }
            for (AnnotationInterceptorDefinition definition : annotationDefinitions) {
                String values = isBridge ? null : scan.matchedAnnotationValues(definition, method, !isConstructor);
                if (values != null && pointcuts.add(definition.getName())) {
                    methodProbes.add(new String[]{definition.getName(), values});
                }
            }
            if (!methodProbes.isEmpty()) {
                probes.put(method.name + method.desc, methodProbes);
            }
        }
        return probes;
    }

    private static byte[] writeProbes(ClassReader reader, ClassLoader loader, String className, Map<String, List<String[]>> probes, boolean trackLoops) {
        boolean oldClassFile = (reader.readUnsignedShort(6)) < Opcodes.V1_7;
        ClassWriter writer = new HierarchyClassWriter(reader, oldClassFile ? ClassWriter.COMPUTE_MAXS : ClassWriter.COMPUTE_FRAMES, loader, className, reader.getSuperName());
        reader.accept(new WeavingClassVisitor(writer, className, probes, oldClassFile, trackLoops), ClassReader.SKIP_FRAMES);
        return writer.toByteArray();
    }

    private static Set<String> wovenNames(ClassLoader loader) {
        synchronized (wovenClasses) {
            Set<String> names = wovenClasses.get(loader);
            if (names == null) {
                names = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
                wovenClasses.put(loader, names);
            }
            return names;
        }
    }

    /**
     * Runs every step of {@link #transform} once, on classes made here, so that all the classes
     * transform needs are loaded before it is registered. A class that transform needs while that
     * very class is being defined could not be loaded, and the failure would stay for good.
     */
    private void warmUp() {
        try {
            String name = "com/calvodex/apminsight/agent/instrumentation/WarmUp"; //No I18N
            collectCodeSource(null);
            InstrumentationFilter.isExcluded(name);
            hierarchyOf(ClassTransformer.class);
            wovenNames(null).remove(name);
            for (int version : new int[]{Opcodes.V1_8, Opcodes.V1_5}) {
                ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                cw.visit(version, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", new String[]{"java/lang/Runnable"}); //No I18N
                AnnotationVisitor av = cw.visitAnnotation("Ljava/lang/Deprecated;", true); //No I18N
                av.visit("value", "v");
                av.visitEnum("kind", "Ljava/lang/annotation/ElementType;", "TYPE");
                AnnotationVisitor array = av.visitArray("values");
                array.visit(null, Type.getObjectType(name));
                array.visitEnum(null, "Ljava/lang/annotation/ElementType;", "TYPE");
                array.visitEnd();
                av.visitEnd();
                MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null); //No I18N
                mv.visitCode();
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false); //No I18N
                mv.visitInsn(Opcodes.RETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "run", "(IJ)J", null, null); //No I18N
                mv.visitAnnotation("Ljava/lang/Deprecated;", false).visitEnd(); //No I18N
                mv.visitCode();
                Label loop = new Label();
                mv.visitLabel(loop);
                mv.visitLineNumber(1, loop);
                mv.visitIincInsn(0, -1);
                mv.visitVarInsn(Opcodes.ILOAD, 0);
                mv.visitJumpInsn(Opcodes.IFGT, loop);
                mv.visitVarInsn(Opcodes.LLOAD, 1);
                mv.visitInsn(Opcodes.LRETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                cw.visitEnd();
                ClassReader reader = new ClassReader(cw.toByteArray());
                findProbes(reader, ClassLoader.getSystemClassLoader(), name, null);
                ClassScanner scan = new ClassScanner();
                reader.accept(scan, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                scan.matchedAnnotationValues(new AnnotationInterceptorDefinition(name, new AnnotationMatcher("Ljava/lang/Deprecated;")) { //No I18N
                    @Override
                    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args, String annotations) {
                        return null;
                    }
                }, scan.methods.get(1), true);
                readClassInfo(null, "java/lang/Object"); //No I18N
                new HierarchyClassWriter(reader, ClassWriter.COMPUTE_FRAMES, null, name, "java/lang/Object").getCommonSuperClass("java/lang/Integer", "java/lang/Long"); //No I18N
                Map<String, List<String[]>> probes = new HashMap<String, List<String[]>>();
                probes.put("<init>()V", Collections.singletonList(new String[]{name, null})); //No I18N
                probes.put("run(IJ)J", Arrays.asList(new String[]{name, null}, new String[]{name, name})); //No I18N
                writeProbes(reader, null, name, probes, true);
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[ClassTransformer] Warm-up failed", th);
        }
    }

    /**
     * @return the superclasses (nearest first) and every interface of a loaded class
     */
    static String[][] hierarchyOf(Class<?> clz) {
        List<String> superClasses = new ArrayList<String>();
        Set<String> interfaces = new LinkedHashSet<String>();
        Deque<Class<?>> pending = new ArrayDeque<Class<?>>();
        for (Class<?> c = clz; c != null; c = c.getSuperclass()) {
            if (c != clz) {
                superClasses.add(c.getName().replace('.', '/'));
            }
            pending.addAll(Arrays.asList(c.getInterfaces()));
        }
        while (!pending.isEmpty()) {
            Class<?> i = pending.poll();
            if (interfaces.add(i.getName().replace('.', '/'))) {
                pending.addAll(Arrays.asList(i.getInterfaces()));
            }
        }
        return new String[][]{superClasses.toArray(new String[0]), interfaces.toArray(new String[0])};
    }

    /**
     * @return the superclasses (nearest first) and every interface of a class being defined, read
     * from the class bytes its loader finds; a type whose bytes cannot be found ends its branch
     */
    private static String[][] resolveHierarchy(ClassLoader loader, String superName, String[] directInterfaces) {
        List<String> superClasses = new ArrayList<String>();
        Set<String> interfaces = new LinkedHashSet<String>();
        Deque<String> pending = new ArrayDeque<String>(Arrays.asList(directInterfaces));
        for (String s = superName; s != null && !superClasses.contains(s); ) {
            superClasses.add(s);
            ClassInfo info = classInfo(loader, s);
            if (info == null) {
                break;
            }
            pending.addAll(Arrays.asList(info.interfaces));
            s = info.superName;
        }
        while (!pending.isEmpty()) {
            String i = pending.poll();
            if (interfaces.add(i)) {
                ClassInfo info = classInfo(loader, i);
                if (info != null) {
                    pending.addAll(Arrays.asList(info.interfaces));
                }
            }
        }
        return new String[][]{superClasses.toArray(new String[0]), interfaces.toArray(new String[0])};
    }

    private static ClassInfo classInfo(ClassLoader loader, String className) {
        Map<String, ClassInfo> infos;
        synchronized (classInfoCache) {
            infos = classInfoCache.get(loader);
            if (infos == null) {
                infos = new ConcurrentHashMap<String, ClassInfo>();
                classInfoCache.put(loader, infos);
            }
        }
        ClassInfo info = infos.get(className);
        if (info == null) {
            info = readClassInfo(loader, className);
            infos.put(className, info);
        }
        return info == ClassInfo.NOT_FOUND ? null : info;
    }

    private static ClassInfo readClassInfo(ClassLoader loader, String className) {
        String resource = className + ".class";
        try {
            InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
            if (in == null) {
                return ClassInfo.NOT_FOUND;
            }
            try {
                ClassReader reader = new ClassReader(in);
                return new ClassInfo(reader.getSuperName(), reader.getInterfaces(), (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0);
            } finally {
                in.close();
            }
        } catch (Throwable th) {
            return ClassInfo.NOT_FOUND;
        }
    }

    private static final class ClassInfo {
        static final ClassInfo NOT_FOUND = new ClassInfo(null, new String[0], false);

        final String superName;
        final String[] interfaces;
        final boolean isInterface;

        ClassInfo(String superName, String[] interfaces, boolean isInterface) {
            this.superName = superName;
            this.interfaces = interfaces;
            this.isInterface = isInterface;
        }
    }

    /**
     * Computes frames with the superclass chains read from class bytes, never by loading classes.
     */
    private static final class HierarchyClassWriter extends ClassWriter {
        private final ClassLoader loader;
        private final String className;
        private final String superName;

        HierarchyClassWriter(ClassReader reader, int flags, ClassLoader loader, String className, String superName) {
            super(reader, flags);
            this.loader = loader;
            this.className = className;
            this.superName = superName;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            if (type1.equals(type2)) {
                return type1;
            }
            List<String> chain1 = superChain(type1);
            List<String> chain2 = superChain(type2);
            if (chain1 == null || chain2 == null) {
                return "java/lang/Object"; //No I18N
            }
            for (String type : chain2) {
                if (chain1.contains(type)) {
                    return type;
                }
            }
            return "java/lang/Object"; //No I18N
        }

        /**
         * @return the type and its superclasses, or null for an interface
         */
        private List<String> superChain(String type) {
            List<String> chain = new ArrayList<String>();
            for (String t = type; t != null && !chain.contains(t); ) {
                chain.add(t);
                if (t.equals(className)) {
                    t = superName;
                    continue;
                }
                ClassInfo info = classInfo(loader, t);
                if (info == null) {
                    // A frame merged to Object would not verify: the class is left unwoven.
                    throw new IllegalStateException("Class bytes not found: " + t); //No I18N
                }
                if (info.isInterface) {
                    return null;
                }
                t = info.superName;
            }
            return chain;
        }
    }

    private static final class MethodInfo {
        final int access;
        final String name;
        final String desc;
        final Map<String, String> annotations = new HashMap<String, String>(2);

        MethodInfo(int access, String name, String desc) {
            this.access = access;
            this.name = name;
            this.desc = desc;
        }
    }

    /**
     * Collects the methods of a class and the annotations, with their values, on the class and on
     * each method.
     */
    private static final class ClassScanner extends ClassVisitor {
        final List<MethodInfo> methods = new ArrayList<MethodInfo>();
        final Map<String, String> classAnnotations = new HashMap<String, String>(2);
        private boolean methodAnnotations;

        ClassScanner() {
            super(Opcodes.ASM9);
        }

        boolean hasAnnotations() {
            return methodAnnotations || !classAnnotations.isEmpty();
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            return new ValuesCollector(descriptor, classAnnotations);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            final MethodInfo method = new MethodInfo(access, name, descriptor);
            methods.add(method);
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
                    methodAnnotations = true;
                    return new ValuesCollector(annotationDesc, method.annotations);
                }
            };
        }

        /**
         * @return the values of the method's and (if allowed) the class's annotations that the
         * definition matches, or null if it matches none
         */
        String matchedAnnotationValues(AnnotationInterceptorDefinition definition, MethodInfo method, boolean withClassAnnotations) {
            StringBuilder values = null;
            List<Map<String, String>> sources = withClassAnnotations ? Arrays.asList(method.annotations, classAnnotations) : Collections.singletonList(method.annotations);
            for (Map<String, String> annotations : sources) {
                for (Map.Entry<String, String> annotation : annotations.entrySet()) {
                    if (definition.matchesAnnotation(annotation.getKey())) {
                        if (values == null) {
                            values = new StringBuilder();
                        } else if (values.length() > 0 && annotation.getValue().length() > 0) {
                            values.append(',');
                        }
                        values.append(annotation.getValue());
                    }
                }
            }
            return values != null ? values.toString() : null;
        }
    }

    /**
     * Writes the values of one annotation as {@code name=value} pairs into the given map, under the
     * annotation's descriptor.
     */
    private static final class ValuesCollector extends AnnotationVisitor {
        private final String descriptor;
        private final Map<String, String> target;
        private final StringBuilder values = new StringBuilder();

        ValuesCollector(String descriptor, Map<String, String> target) {
            super(Opcodes.ASM9);
            this.descriptor = descriptor;
            this.target = target;
        }

        private void add(String name, Object value) {
            if (values.length() > 0) {
                values.append(',');
            }
            values.append(name).append('=').append(value);
        }

        @Override
        public void visit(String name, Object value) {
            if (value != null && value.getClass().isArray()) {
                add(name, arrayElements(value));
                return;
            }
            add(name, value instanceof Type ? ((Type) value).getClassName() : value);
        }

        private static List<Object> arrayElements(Object array) {
            List<Object> elements = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(array); i++) {
                elements.add(Array.get(array, i));
            }
            return elements;
        }

        @Override
        public void visitEnum(String name, String enumDesc, String value) {
            add(name, value);
        }

        @Override
        public AnnotationVisitor visitArray(final String name) {
            final List<Object> elements = new ArrayList<Object>();
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String n, Object value) {
                    elements.add(value instanceof Type ? ((Type) value).getClassName() : value);
                }

                @Override
                public void visitEnum(String n, String enumDesc, String value) {
                    elements.add(value);
                }

                @Override
                public void visitEnd() {
                    add(name, elements);
                }
            };
        }

        @Override
        public void visitEnd() {
            target.put(descriptor, values.toString());
        }
    }

    private static final class WeavingClassVisitor extends ClassVisitor {
        private final String className;
        private final Map<String, List<String[]>> probes;
        private final boolean oldClassFile;
        private final boolean trackLoops;

        WeavingClassVisitor(ClassVisitor cv, String className, Map<String, List<String[]>> probes, boolean oldClassFile, boolean trackLoops) {
            super(Opcodes.ASM9, cv);
            this.className = className;
            this.probes = probes;
            this.oldClassFile = oldClassFile;
            this.trackLoops = trackLoops;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            List<String[]> methodProbes = probes.get(name + descriptor);
            if (methodProbes == null) {
                return mv;
            }
            mv = new ProbeAdapter(mv, access, name, descriptor, className, methodProbes);
            if (trackLoops) {
                mv = new LoopFinder(access, name, descriptor, signature, exceptions, (ProbeAdapter) mv);
            }
            // Old class files may hold subroutines, which the probes cannot wrap.
            return oldClassFile ? new JSRInlinerAdapter(mv, access, name, descriptor, signature, exceptions) : mv;
        }
    }

    private static final class ProbeAdapter extends AdviceAdapter {
        private final String className;
        private final List<String[]> probes;
        private final Label bodyStart = new Label();
        private final Label handler = new Label();
        private int[] trackerLocals;

        /**
         * The tracked loops, innermost first, with the labels after which their probes go; set by
         * {@link LoopFinder} before the method is written.
         */
        private List<Loop> loops = Collections.emptyList();
        private Map<Label, Loop> loopEntries;
        private Map<Label, List<Loop>> loopExits;
        private int methodTracker;

        ProbeAdapter(MethodVisitor mv, int access, String name, String descriptor, String className, List<String[]> probes) {
            super(Opcodes.ASM9, mv, access, name, descriptor);
            this.className = className;
            this.probes = probes;
        }

        @Override
        protected void onMethodEnter() {
            trackerLocals = new int[probes.size()];
            for (int i = 0; i < probes.size(); i++) {
                push(probes.get(i)[0]);
                push(className);
                push(getName());
                if ((methodAccess & Opcodes.ACC_STATIC) != 0) {
                    push((String) null);
                } else {
                    loadThis();
                }
                loadArgArray();
                push(probes.get(i)[1]);
                invokeStatic(HANDLER_TYPE, ENTER_METHOD);
                trackerLocals[i] = newLocal(OBJECT_TYPE);
                storeLocal(trackerLocals[i]);
            }
            if (!loops.isEmpty()) {
                // Loops are tracked below the innermost tracker the method opened.
                if (probes.size() == 1) {
                    methodTracker = trackerLocals[0];
                } else {
                    methodTracker = newLocal(OBJECT_TYPE);
                    Label found = new Label();
                    for (int i = probes.size() - 1; i >= 0; i--) {
                        loadLocal(trackerLocals[i]);
                        dup();
                        storeLocal(methodTracker);
                        ifNonNull(found);
                    }
                    mark(found);
                }
                // A loop's local holds its tracker while the loop is open and null otherwise, so
                // any exit probe may run whether or not the loop is open.
                for (Loop loop : loops) {
                    loop.local = newLocal(OBJECT_TYPE);
                    push((String) null);
                    storeLocal(loop.local);
                }
            }
            mark(bodyStart);
        }

        /**
         * Writes the loop probes that go after a label: exits of the loops left there (innermost
         * first), then the entry of the loop entered there. Loops met before the method's entry
         * probe (in a constructor, before the super constructor call) are not tracked.
         */
        @Override
        public void visitLabel(Label label) {
            super.visitLabel(label);
            if (trackerLocals == null || loopEntries == null) {
                return;
            }
            List<Loop> exits = loopExits.get(label);
            if (exits != null) {
                for (Loop loop : exits) {
                    exitLoop(loop);
                }
            }
            Loop loop = loopEntries.get(label);
            if (loop != null) {
                loadLocal(methodTracker);
                push(className);
                push(getName());
                push(loop.line);
                invokeStatic(HANDLER_TYPE, ENTER_LOOP_METHOD);
                storeLocal(loop.local);
            }
        }

        private void exitLoop(Loop loop) {
            loadLocal(loop.local);
            invokeStatic(HANDLER_TYPE, EXIT_LOOP_METHOD);
            push((String) null);
            storeLocal(loop.local);
        }

        @Override
        protected void onMethodExit(int opcode) {
            if (opcode == Opcodes.ATHROW || trackerLocals == null) {
                return;
            }
            // Loops still open are closed before the method's own trackers.
            for (Loop loop : loops) {
                exitLoop(loop);
            }
            Type returnType = Type.getReturnType(methodDesc);
            if (opcode == Opcodes.RETURN) {
                push((String) null);
            } else {
                if (returnType.getSize() == 2) {
                    dup2();
                } else {
                    dup();
                }
                box(returnType);
            }
            int returnValue = newLocal(OBJECT_TYPE);
            storeLocal(returnValue);
            for (int i = probes.size() - 1; i >= 0; i--) {
                Label skip = new Label();
                loadLocal(trackerLocals[i]);
                ifNull(skip);
                loadLocal(trackerLocals[i]);
                push(opcode);
                loadLocal(returnValue);
                invokeStatic(HANDLER_TYPE, EXIT_METHOD);
                // Cleared, so that the catch-all never closes the tracker a second time.
                push((String) null);
                storeLocal(trackerLocals[i]);
                mark(skip);
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (trackerLocals != null) {
                // Registered last, so every handler of the method itself comes first.
                mark(handler);
                mv.visitTryCatchBlock(bodyStart, handler, handler, null);
                for (Loop loop : loops) {
                    exitLoop(loop);
                }
                for (int i = probes.size() - 1; i >= 0; i--) {
                    Label skip = new Label();
                    loadLocal(trackerLocals[i]);
                    ifNull(skip);
                    dup();
                    loadLocal(trackerLocals[i]);
                    swap();
                    invokeStatic(HANDLER_TYPE, EXIT_ON_ERROR_METHOD);
                    mark(skip);
                }
                throwException();
            }
            super.visitMaxs(maxStack, maxLocals);
        }
    }

    /**
     * A loop of a woven method: from its header (the target of a backward jump) to its last
     * backward jump.
     */
    private static final class Loop {
        final LabelNode header;
        final LabelNode entry = new LabelNode();
        AbstractInsnNode lastJump;
        int position;
        int line = -1;
        int local;

        Loop(LabelNode header) {
            this.header = header;
        }
    }

    /**
     * Holds a woven method back until its end, finds its loops, places the labels their probes go
     * after, and hands the method on to the {@link ProbeAdapter}.
     * <p>
     * A loop is a jump target reached again by a backward jump, laid out as javac does: entered only
     * at its header (by fall-through or a forward jump), iterated by backward jumps to it, and left
     * by falling through its last backward jump, by jumps out of it, by exceptions to a handler
     * outside it, by return or by an exception leaving the method. The entry probe goes on a new
     * label before the header, which the forward jumps to the header are turned to, so it runs
     * once per entry and not per iteration. Exit probes go after the labels of the ways out; the
     * method's exits and its catch-all close every loop still open. A loop entered anywhere else,
     * or overlapping another without nesting in it, is not tracked.
     */
    private static final class LoopFinder extends MethodNode {
        private final ProbeAdapter probeAdapter;

        LoopFinder(int access, String name, String descriptor, String signature, String[] exceptions, ProbeAdapter probeAdapter) {
            super(Opcodes.ASM9, access, name, descriptor, signature, exceptions);
            this.probeAdapter = probeAdapter;
        }

        @Override
        public void visitEnd() {
            findLoops();
            accept(probeAdapter);
        }

        private void findLoops() {
            Map<LabelNode, Loop> byHeader = new HashMap<LabelNode, Loop>();
            List<AbstractInsnNode> jumps = new ArrayList<AbstractInsnNode>();
            for (int i = 0; i < instructions.size(); i++) {
                AbstractInsnNode insn = instructions.get(i);
                List<LabelNode> targets = targets(insn);
                if (targets.isEmpty()) {
                    continue;
                }
                jumps.add(insn);
                for (LabelNode target : targets) {
                    if (instructions.indexOf(target) < i) {
                        Loop loop = byHeader.get(target);
                        if (loop == null) {
                            loop = new Loop(target);
                            byHeader.put(target, loop);
                        }
                        loop.lastJump = insn;
                    }
                }
            }
            if (byHeader.isEmpty()) {
                return;
            }
            List<Loop> loops = new ArrayList<Loop>();
            List<Loop> candidates = new ArrayList<Loop>(byHeader.values());
            sortByHeader(candidates);
            Deque<Loop> enclosing = new ArrayDeque<Loop>();
            for (Loop loop : candidates) {
                int header = instructions.indexOf(loop.header);
                int end = instructions.indexOf(loop.lastJump);
                while (!enclosing.isEmpty() && instructions.indexOf(enclosing.peek().lastJump) < header) {
                    enclosing.pop();
                }
                if (isJavacLoop(loop, header, end, jumps) && (enclosing.isEmpty() || instructions.indexOf(enclosing.peek().lastJump) > end)) {
                    enclosing.push(loop);
                    loops.add(loop);
                }
            }
            if (loops.isEmpty()) {
                return;
            }

            Map<Label, Loop> entries = new HashMap<Label, Loop>();
            for (Loop loop : loops) {
                loop.line = lineOf(loop.header);
                int header = instructions.indexOf(loop.header);
                for (AbstractInsnNode jump : jumps) {
                    if (instructions.indexOf(jump) < header) {
                        retarget(jump, loop.header, loop.entry);
                    }
                }
                entries.put(loop.entry.getLabel(), loop);
            }
            for (Loop loop : loops) {
                instructions.insertBefore(loop.header, loop.entry);
            }
            List<LabelNode> fallThroughExits = new ArrayList<LabelNode>();
            for (Loop loop : loops) {
                LabelNode exit = null;
                if (isConditional(loop.lastJump)) {
                    AbstractInsnNode next = loop.lastJump.getNext();
                    if (next instanceof LabelNode) {
                        exit = (LabelNode) next;
                    } else {
                        exit = new LabelNode();
                        instructions.insert(loop.lastJump, exit);
                    }
                }
                fallThroughExits.add(exit);
            }

            Map<Label, List<Loop>> exits = new HashMap<Label, List<Loop>>();
            for (int l = 0; l < loops.size(); l++) {
                Loop loop = loops.get(l);
                int header = instructions.indexOf(loop.header);
                int end = instructions.indexOf(loop.lastJump);
                loop.position = header;
                if (fallThroughExits.get(l) != null) {
                    addExit(exits, fallThroughExits.get(l), loop);
                }
                for (AbstractInsnNode jump : jumps) {
                    int at = instructions.indexOf(jump);
                    if (at >= header && at <= end) {
                        for (LabelNode target : targets(jump)) {
                            int to = instructions.indexOf(target);
                            if (to < header || to > end) {
                                addExit(exits, target, loop);
                            }
                        }
                    }
                }
                for (TryCatchBlockNode block : tryCatchBlocks) {
                    int handler = instructions.indexOf(block.handler);
                    if ((handler < header || handler > end) && instructions.indexOf(block.start) <= end && instructions.indexOf(block.end) > header) {
                        addExit(exits, block.handler, loop);
                    }
                }
            }
            Comparator<Loop> innermostFirst = new Comparator<Loop>() {
                @Override
                public int compare(Loop a, Loop b) {
                    return b.position - a.position;
                }
            };
            Collections.sort(loops, innermostFirst);
            for (List<Loop> left : exits.values()) {
                Collections.sort(left, innermostFirst);
            }
            probeAdapter.loops = loops;
            probeAdapter.loopEntries = entries;
            probeAdapter.loopExits = exits;
        }

        /**
         * @return whether the loop is entered only at its header, by jumps or by exceptions, and
         * its last backward jump, if conditional, is followed by code
         */
        private boolean isJavacLoop(Loop loop, int header, int end, List<AbstractInsnNode> jumps) {
            if (isConditional(loop.lastJump) && loop.lastJump.getNext() == null) {
                return false;
            }
            for (AbstractInsnNode jump : jumps) {
                int at = instructions.indexOf(jump);
                if (at < header || at > end) {
                    for (LabelNode target : targets(jump)) {
                        int to = instructions.indexOf(target);
                        if (to > header && to <= end) {
                            return false;
                        }
                    }
                }
            }
            for (TryCatchBlockNode block : tryCatchBlocks) {
                int handler = instructions.indexOf(block.handler);
                if (handler >= header && handler <= end && (instructions.indexOf(block.start) < header || instructions.indexOf(block.end) > end + 1)) {
                    return false;
                }
            }
            return true;
        }

        private void sortByHeader(List<Loop> loops) {
            Collections.sort(loops, new Comparator<Loop>() {
                @Override
                public int compare(Loop a, Loop b) {
                    return instructions.indexOf(a.header) - instructions.indexOf(b.header);
                }
            });
        }

        private static void addExit(Map<Label, List<Loop>> exits, LabelNode label, Loop loop) {
            List<Loop> left = exits.get(label.getLabel());
            if (left == null) {
                left = new ArrayList<Loop>(2);
                exits.put(label.getLabel(), left);
            }
            if (!left.contains(loop)) {
                left.add(loop);
            }
        }

        /**
         * @return the source line at the header, or else the last one before it, or -1
         */
        private static int lineOf(LabelNode header) {
            for (AbstractInsnNode node = header; node != null && node.getOpcode() < 0; node = node.getNext()) {
                if (node instanceof LineNumberNode) {
                    return ((LineNumberNode) node).line;
                }
            }
            for (AbstractInsnNode node = header.getPrevious(); node != null; node = node.getPrevious()) {
                if (node instanceof LineNumberNode) {
                    return ((LineNumberNode) node).line;
                }
            }
            return -1;
        }

        private static boolean isConditional(AbstractInsnNode insn) {
            return insn instanceof JumpInsnNode && insn.getOpcode() != Opcodes.GOTO;
        }

        private static List<LabelNode> targets(AbstractInsnNode insn) {
            if (insn instanceof JumpInsnNode && insn.getOpcode() != Opcodes.JSR) {
                return Collections.singletonList(((JumpInsnNode) insn).label);
            }
            if (insn instanceof TableSwitchInsnNode) {
                List<LabelNode> targets = new ArrayList<LabelNode>(((TableSwitchInsnNode) insn).labels);
                targets.add(((TableSwitchInsnNode) insn).dflt);
                return targets;
            }
            if (insn instanceof LookupSwitchInsnNode) {
                List<LabelNode> targets = new ArrayList<LabelNode>(((LookupSwitchInsnNode) insn).labels);
                targets.add(((LookupSwitchInsnNode) insn).dflt);
                return targets;
            }
            return Collections.emptyList();
        }

        private static void retarget(AbstractInsnNode insn, LabelNode from, LabelNode to) {
            if (insn instanceof JumpInsnNode) {
                if (((JumpInsnNode) insn).label == from) {
                    ((JumpInsnNode) insn).label = to;
                }
            } else if (insn instanceof TableSwitchInsnNode) {
                TableSwitchInsnNode tableSwitch = (TableSwitchInsnNode) insn;
                Collections.replaceAll(tableSwitch.labels, from, to);
                if (tableSwitch.dflt == from) {
                    tableSwitch.dflt = to;
                }
            } else if (insn instanceof LookupSwitchInsnNode) {
                LookupSwitchInsnNode lookupSwitch = (LookupSwitchInsnNode) insn;
                Collections.replaceAll(lookupSwitch.labels, from, to);
                if (lookupSwitch.dflt == from) {
                    lookupSwitch.dflt = to;
                }
            }
        }
    }
}

/*
 * Opens selected JDK packages to the agent's module through Instrumentation.redefineModule,
 * reaching every module API by reflection so the class still loads on Java 8. open looks up
 * Module, ModuleLayer, findModule and the two Instrumentation methods once, then walks
 * PACKAGES_TO_OPEN. For each row it finds the named module in the boot layer and skips it when it
 * is absent or not modifiable. A failure for one module is logged as a warning and the next row is
 * tried. A failure during the lookups is logged once and ends the call, so nothing is thrown to
 * the caller.
 */
package com.calvodex.apminsight.agent.util;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * On Java 9 and later, opens the JDK packages that trackers and interceptor definitions reach by
 * reflection (CompletableFuture's fields, the HTTP client internals) to the agent's module. The
 * module API is reached by reflection, since the agent is built for Java 8, where this does
 * nothing.
 */
public final class JdkModuleOpener {

    /**
     * Module name, then the packages opened in it.
     */
    private static final String[][] PACKAGES_TO_OPEN = {
            {"java.base", "java.util.concurrent"},
            {"java.net.http", "jdk.internal.net.http", "jdk.internal.net.http.common"}
    };

    private JdkModuleOpener() {
    }

    public static void open(Instrumentation inst) {
        try {
            Method getModule;
            try {
                // Class.getModule exists only from Java 9 on, so its absence means there are no
                // modules to open.
                getModule = Class.class.getMethod("getModule");
            } catch (NoSuchMethodException e) {
                return; // Java 8: no modules
            }
            // This module is given read access to each target module, and is the one the packages
            // below are opened to.
            Object agentModule = getModule.invoke(JavaAgent.class);
            Class<?> moduleClass = Class.forName("java.lang.Module");
            Class<?> layerClass = Class.forName("java.lang.ModuleLayer");
            Object bootLayer = layerClass.getMethod("boot").invoke(null);
            Method findModule = layerClass.getMethod("findModule", String.class);
            Method isModifiableModule = Instrumentation.class.getMethod("isModifiableModule", moduleClass);
            Method redefineModule = Instrumentation.class.getMethod("redefineModule", moduleClass, Set.class, Map.class, Map.class, Set.class, Map.class);
            for (String[] modulePackages : PACKAGES_TO_OPEN) {
                try {
                    // findModule returns an empty Optional when the runtime image lacks the
                    // module, for example java.net.http, so that row is skipped rather than
                    // failing.
                    Optional<?> module = (Optional<?>) findModule.invoke(bootLayer, modulePackages[0]);
                    if (!module.isPresent() || !(Boolean) isModifiableModule.invoke(inst, module.get())) {
                        continue;
                    }
                    Map<String, Set<Object>> opens = new HashMap<String, Set<Object>>();
                    // Index 0 holds the module name. The java.net.http row therefore yields two
                    // entries, each opened to the agent module alone.
                    for (int i = 1; i < modulePackages.length; i++) {
                        opens.put(modulePackages[i], Collections.singleton(agentModule));
                    }
                    // The arguments are, in order: the reads to add (the agent module), no
                    // exports, the opens built above, no uses, and no provides.
                    redefineModule.invoke(inst, module.get(), Collections.singleton(agentModule), Collections.emptyMap(), opens,
                            Collections.emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
                    JavaAgent.logger.debug("[JdkModuleOpener] Opened module " + modulePackages[0] + " to the agent.");
                } catch (Throwable th) {
                    JavaAgent.logger.warn("[JdkModuleOpener] Unable to open module " + modulePackages[0] + ". Exception: " + th);
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("[JdkModuleOpener] Unable to open JDK modules. Exception: " + th);
        }
    }
}

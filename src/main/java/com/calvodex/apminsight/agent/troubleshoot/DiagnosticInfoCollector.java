/*
 * Writes a one-off diagnostics report through the diagnostics logger, falling back to the main
 * agent logger when that cannot be obtained. The constructor writes a timestamped header, and
 * collectInfo() then adds sections in a fixed order: runtime environment, class path entries,
 * loaded classes with the code locations they came from, and memory pool names. Each section is
 * written by printInfo as a title, a body and a separator. Sensitive values in JVM arguments,
 * system properties and environment variables are passed through SensitiveDataMasker before
 * logging.
 */
package com.calvodex.apminsight.agent.troubleshoot;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.logging.LoggingConfig;
import com.calvodex.apminsight.agent.util.SensitiveDataMasker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class DiagnosticInfoCollector {
    private AgentLogger logger;
    private static final String SEPARATOR = "========================================================================";

    public DiagnosticInfoCollector() {
        try {
            // Both fields and all sections share this logger, so the whole report goes to one
            // destination.
            logger = LoggingConfig.DIAGNOSTIC_LOGGER.getLogger();
        } catch (Exception e) {
            JavaAgent.logger.warn("Unable to get diagnostics logger");
            logger = JavaAgent.logger;
        }
        logger.info("\t\tJavaAgent Diagnostics Information - " + new Date(System.currentTimeMillis()).toString() + "\n" + SEPARATOR);
    }

    public void collectInfo() {
        getEnvironment();
        getFilesOnClasspath();
        // This step has no try/catch of its own. An exception from getting the instrumentation
        // stops collectInfo before the memory pools are logged.
        getAllLoadedClassesInfo();
        getMemoryPools();
    }

    /**
     * Logs every attribute of every registered MBean. Errors on a single attribute or a single
     * bean are logged as warnings and the walk moves on.
     */
    private void getAllJMXValues(){

        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        Set<ObjectName> mBeans = mBeanServer.queryNames(null, null);
        for(ObjectName mBean : mBeans){
            try{
                MBeanInfo beanInfo = mBeanServer.getMBeanInfo(mBean);
                MBeanAttributeInfo[] attributeInfo = beanInfo.getAttributes();
                logger.info(">>>"+mBean);
                for(MBeanAttributeInfo info : attributeInfo){
                    try {
                        Object attr = mBeanServer.getAttribute(mBean, info.getName());
                        logger.info(info.getName()+"="+attr);
                        // A null attribute throws here, and a primitive array fails the Object[]
                        // cast; both end in the warning below, after the plain value line has been
                        // written.
                        if(attr.getClass().isArray()){
                            logger.info("****"+Arrays.deepToString((Object[])attr));
                        }
                    } catch (Exception e){
                        logger.warn("Error occured in getting attribute "+info.getName());
                    }
                }
            } catch (Exception e){
                logger.warn("Error occurec in getting bean info. "+mBean);
            }
            logger.info("================================");
        }
    }


    private void getAllLoadedClassesInfo(){
        Class<?>[] allClz = JavaAgent.getInstance().getInstrumentation().getAllLoadedClasses();
        Set<URL> location = new HashSet<>();
        for(Class<?> clz : allClz){
            try {
                // The prefix test skips java.*, javax.* and any other class whose name starts with
                // "java".
                if(!clz.getName().startsWith("java")){
                    // Bootstrap-loaded classes usually have no CodeSource, and the resulting
                    // NullPointerException is swallowed. The Set keeps each jar or directory URL
                    // once.
                    location.add(clz.getProtectionDomain().getCodeSource().getLocation());
                }
            } catch (Throwable e){
                // ignore
            }
        }
        printInfo("All classes", Arrays.deepToString(allClz));
        printInfo("Class Jars", location.toString());
    }

    private void printInfo(String key, String value) {
        logger.info("\n" + key + "\n************************");
        logger.info(value);
        logger.info(SEPARATOR);
    }

    private void getEnvironment() {
        try {

            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            // Checked first because getBootClassPath is not supported on every JVM.
            if(runtimeMXBean.isBootClassPathSupported()){
                printInfo("Boot Classpath",runtimeMXBean.getBootClassPath());
            }
            printInfo("Classpath",runtimeMXBean.getClassPath());
            printInfo("Library Path",runtimeMXBean.getLibraryPath());
            List<String> inputArgs = runtimeMXBean.getInputArguments();
            if(inputArgs != null && !inputArgs.isEmpty()){
                // JVM arguments, system properties and environment variables are logged only
                // through SensitiveDataMasker, with separate key patterns for properties and
                // environment names.
                printInfo("Java Arguments",SensitiveDataMasker.formatJavaArgs(inputArgs,SensitiveDataMasker.PROPS_SENSITIVE_KEY_PATTERN).toString());
            }
            Properties systemProperties = System.getProperties();
            if(systemProperties != null && !systemProperties.isEmpty()) {
                printInfo("System Properties",SensitiveDataMasker.formatProperties(systemProperties, SensitiveDataMasker.PROPS_SENSITIVE_KEY_PATTERN));
            }
            Map<String, String> envVars = System.getenv();
            if(envVars != null && !envVars.isEmpty()) {
                printInfo("Environment Variables",SensitiveDataMasker.formatMap(envVars, SensitiveDataMasker.ENV_SENSITIVE_KEY_PATTERN));
            }
        } catch (Throwable th) {
            // Failures are reported to the main agent logger, not the diagnostics log.
            JavaAgent.logger.log(Level.WARN, "Diagnostics - Failed to get environment information. " + th.getMessage());
        }
    }

    private void getFilesOnClasspath() {
        try{
            StringBuilder sb = new StringBuilder();
            String classpath = System.getProperty("java.class.path");
            // split takes a regex, but the usual separators ":" and ";" are literal there; for
            // example "a.jar:b.jar" becomes two lines.
            String[] paths = classpath.split(System.getProperty("path.separator"));
            for (String path : paths) {
                sb.append(path+"\n");
            }
            printInfo("Boot Classpath Jars",sb.toString());
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "Diagnostics - Failed to get classpath information.", th);
        }
    }

    private void getMemoryPools() {
        try{
            List<String> nonHeapList = new ArrayList<>();
            List<String> heapList = new ArrayList<>();
            for (MemoryPoolMXBean memoryMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
                // MemoryType's toString gives "Heap memory" or "Non-heap memory", which sorts each
                // pool into one of the two lists.
                if(memoryMXBean.getType().toString().equals("Non-heap memory")) {
                    nonHeapList.add(memoryMXBean.getName());
                } else if(memoryMXBean.getType().toString().equals("Heap memory")){
                    heapList.add(memoryMXBean.getName());
                }
            }
            printInfo("All Memory Pools" , "Non-heap:"+nonHeapList.toString()+"\nHeap:"+heapList.toString());
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "Diagnostics - Failed to get memory pools.", th);
        }
    }

}

package com.calvodex.apminsight.agent.jmx;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.jvm.EnvironmentIdentifier;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;

/**
 * Represents the JMX Execution module for JMX extension.
 * 
 * It invokes the configured JMX bean operations and collects the configured
 * attribute values of a JMX extension.
 * 
 */
public class JmxExecutioner {

    /**
     * Set again on every doExecute call; the helper methods below query whichever server was
     * picked last.
     */
    private MBeanServer mBeanServer;
    /**
     * Matches placeholders like "{name}": group 1 is the whole token with braces, group 2 is the
     * key, made of word characters or '-'.
     */
    private Pattern pattern = Pattern.compile("(\\{([\\w-]+)\\})"); // No I18N


    /**
    * Initiates collection of JMX metrics for the provided JMX extension.
    * 
    * @param jmxExtn - The JMX extension containing the details of JMX attributes to be collected.
    * @return the set of JmxValue objects, one per matching MBean.
    */
    public Set<JmxValue> doExecute(JmxExtension jmxExtn) {
        mBeanServer = getMBeanServer();
        // All operations are invoked before any attribute is read.
        for (JmxBeanOperation operation : jmxExtn.getJmxBeanOperations()) {
            doInvokeOperation(operation);
        }
        Set<JmxValue> values = new HashSet<>();
        for (JmxBean bean : jmxExtn.getJmxBeans()) {
            values.addAll(doFetchAttribute(bean));
        }
        return values; 
    }
    
    private void doInvokeOperation(JmxBeanOperation jmxOperation) {
        try {
            mBeanServer.invoke(new ObjectName(jmxOperation.getObjectName()), jmxOperation.getOperation(), jmxOperation.getParameterValues(), jmxOperation.getParameterTypes());
        } catch (Exception e) {
            // A failed operation is logged without its exception, and the remaining operations
            // still run.
            JavaAgent.logger.warn("[JmxExecution] Error invoking operation " + jmxOperation.toString());
        }
    }

    /**
    * Returns the MBeanServer to query.
    * 
    * On WebSphere, the registered MBeanServers are searched for one which contains WebSphere specific MBeans.
    * If no WebSphere-specific MBeans are found, it returns the default Platform MBeanServer.
    * 
    */
    private MBeanServer getMBeanServer() {
        try {
            if (EnvironmentIdentifier.getAppServer() == EnvironmentIdentifier.APP_SERVER.WEBSPHERE) {
                // The first registered server that has any MBean in the WebSphere domain is used.
                ArrayList<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
                for (MBeanServer server : servers) {
                    MBeanServer webSphereServer = getWebSphereMBeanServer(server);
                    if (webSphereServer != null) {
                        return webSphereServer;
                    }
                }
                JavaAgent.logger.debug("[JmxExecution] No WebSphere MBeans found, using Platform MBeanServer");
            }
        } catch (Exception e) {
            JavaAgent.logger.warn("[JmxExecution] Error searching for MBeanServer: " + e.getMessage());
        }
        
        return ManagementFactory.getPlatformMBeanServer();
    }

    private MBeanServer getWebSphereMBeanServer(MBeanServer server) {
        try {
            JavaAgent.logger.debug("[JmxExecution] Using WebSphere MBeanServer based on App Server detection");
            Set<ObjectName> beans = server.queryNames(new ObjectName("WebSphere:*"), null);
            if (beans != null && beans.size() > 0) {
                JavaAgent.logger.debug("[JmxExecution] Using WebSphere MBeanServer");
                return server;
            }
        } catch (Exception e) {
            JavaAgent.logger.debug("[JmxExecution] MBeanServer query failed: " + e.getMessage());
        }
        return null;
    }

    /**
    * Fetches all matching MBeans for the configured JmxBean and returns their attribute values.
    * 
    * ObjectName (mbean selector) in a JmxBean can contain wildcard tokens like '*'.
    *
    * <p>This method:
    * <pre>
    *   1. Resolves all MBeans matching the ObjectName query
    *   2. For each MBean, fetches the requested attributes
    *   3. Stores the fetched metrics in a map keyed by metric name and attribute name
    *   4. Wraps each MBean's attributes into a JmxValue
    * </pre>
    * 
    */

    private Set<JmxValue> doFetchAttribute(JmxBean bean) {
        Set<JmxValue> values = new HashSet<>();
        try {
            // The bean string may be a pattern, and each matching MBean yields one JmxValue. No
            // match gives an empty set, and a malformed name skips only this bean.
            Set<ObjectName> mBeans = mBeanServer.queryNames(new ObjectName(bean.getBean()), null);
            for (ObjectName mBean : mBeans) {
                String jmxMetricName = getName(mBean, bean.getName());
                Map<String, Object> attributeMap = new HashMap<>(); 
                for (String attribute : bean.getAttributes()) {
                    try {
                        Object attributeValue = getAttribute(mBean, attribute);
                        // Key example: "ThreadPool-WebContainer-stats.ActiveCount". A failed
                        // attribute is left out, but the JmxValue is still added, even if its map
                        // is empty.
                        attributeMap.put(jmxMetricName + "-" + attribute, attributeValue);
                    } catch (Exception e) {
                        JavaAgent.logger.log(Level.WARN, "[JmxExecution] Unable to extract attribute {} of JmxBean {}. Exception: {} Message: {}", attribute, jmxMetricName, e.getClass().getName(), e.getMessage()); // No I18N
                    }
                }
                values.add(new JmxValue(attributeMap));
            }
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "[JmxExecution] Error occurred while processing jmx bean " + bean, e); // No I18N
        }
        return values;
    }

    private Object getAttribute(ObjectName objectName, String attribute) throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException {
        // "stats.ActiveCount" means MBean attribute "stats" and item "ActiveCount". Parts after
        // the second are ignored.
        String[] attr = attribute.split("\\.");
        Object attributeValue = null;
        
        try {
            //direct retrieval
            attributeValue = mBeanServer.getAttribute(objectName, attr[0]); 
        } catch (Exception e) {
            JavaAgent.logger.debug("[JmxExecution] getAttribute('" + attr[0] + "') failed: " + e.getMessage());
        }
        
        
        //fall back to the statsInstance attribute for stats
        if (attributeValue == null && attr[0].equals("stats")) {
            try {                
                attributeValue = mBeanServer.getAttribute(objectName, "statsInstance"); //No I18N
            } catch (Exception e) {
                JavaAgent.logger.debug("[JmxExecution] getAttribute('statsInstance') failed: " + e.getMessage());
            }
        }
        
        //extract by object type
        if (attributeValue != null) {
            if (attributeValue instanceof Attribute) { 
                attributeValue = ((Attribute)attributeValue).getValue(); 
            } else if (attributeValue instanceof CompositeDataSupport) {
                attributeValue = ((CompositeDataSupport) attributeValue).get(attr[1]);
            } 
            // Handle Stats objects (CountStatisticImpl, TimeStatisticImpl, etc.)
            else if (attr.length > 1 && isStatsObject(attributeValue)) {
                attributeValue = extractStatisticValue(attributeValue, attr[1]);
            }
        }
        
        // May be null; the caller stores null under the metric key.
        return attributeValue;
    }
    
    private boolean isStatsObject(Object obj) {
        if (obj == null) return false;
        // Detection is by name: the class, or an interface it directly implements, must contain
        // "Stats". Interfaces of superclasses are not checked.
        if (obj.getClass().getName().contains("Stats")) return true;
        Class<?>[] interfaces = obj.getClass().getInterfaces();
        for (Class<?> iface : interfaces) {
            if (iface.getName().contains("Stats")) return true;
        }
        return false;
    }
    
    private Object extractStatisticValue(Object statsObject, String statisticName) {
        try {
            Method getStatistic = statsObject.getClass().getMethod("getStatistic", String.class);
            Object statistic = getStatistic.invoke(statsObject, statisticName);
            
            if (statistic == null) {
                JavaAgent.logger.debug("[JmxExecution] getStatistic('" + statisticName + "') returned null");
                return null;
            }
            
            String className = statistic.getClass().getName();
            
            // The type is chosen by class-name substring, checked in the order Count, Time, Range.
            if (className.contains("CountStatistic")) {
                Method getCount = statistic.getClass().getMethod("getCount");
                return getCount.invoke(statistic);
            } else if (className.contains("TimeStatistic")) {
                // Try to get total time, fallback to 0 if not available
                try {
                    Method getTotalTime = statistic.getClass().getMethod("getTotalTime");
                    // If total time cannot be read or is not a Long, 0 is returned instead of
                    // null.
                    return (Long) getTotalTime.invoke(statistic);
                } catch (Exception e) {
                    // totalTime not available
                    return 0L;
                }
            } else if (className.contains("RangeStatistic")) {
                Method getCurrent = statistic.getClass().getMethod("getCurrent");
                return getCurrent.invoke(statistic);
            } else {
                JavaAgent.logger.debug("[JmxExecution] Unsupported Statistic type: " + className);
                return null;
            }
        } catch (Exception e) {
            JavaAgent.logger.debug("[JmxExecution] Error extracting statistic '" + statisticName + "': " + e.getMessage());
            // Reflection failures return null instead of throwing, so the attribute is recorded as
            // null rather than dropped.
            return null;
        }
    }

    /**
     * Returns the name of the mbean from the given template
     * @param objectName objectname instance of the mbean
     * @param jmxName template for metrics containing keyproperties in flower braces
     * @return Name of the mbean
     * 
     */
    private String getName(ObjectName objectName, String jmxName) {
        try {
            Matcher matcher = pattern.matcher(jmxName);
            while (matcher.find()) {
                String key = matcher.group(2);
                // Replaces every "{key}" with the MBean's key property. For example,
                // "ThreadPool-{name}" with name=WebContainer gives "ThreadPool-WebContainer". A
                // key the MBean lacks ends in the catch below.
                jmxName = jmxName.replace(matcher.group(1), objectName.getKeyProperty(key)); // group 1 contains brackets like '{name}'
            }
            // Removes spaces, slashes and double quotes, for example from quoted property values:
            // "\"Default Pool\"" becomes "DefaultPool".
            jmxName = jmxName.replaceAll("[ /\"]*","");
        } catch (Exception e) {
            // The returned name keeps the substitutions made before the failure and is not
            // stripped.
            JavaAgent.logger.warn("[JmxExecution] Unable to get proper jmx name, returning the default bean name");
        }

        return jmxName;
    }
}

package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.DBPointcutProperties;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Shares one pointcut properties instance per pointcut, so that the many calls of one DB method
 * do not each build their own, and trackers that hash on their properties agree.
 */
public class PointcutPropertiesPoolService {

    private static final ConcurrentMap<String, DBPointcutProperties> DB_POINTCUT_PROPERTIES = new ConcurrentHashMap<String, DBPointcutProperties>();

    public static DBPointcutProperties getOrCreateDBPointcutProperties(String className, String methodName, Component component) {
        String key = className + "#" + methodName + "#" + component;
        DBPointcutProperties properties = DB_POINTCUT_PROPERTIES.get(key);
        if (properties == null) {
            DBPointcutProperties created = new DBPointcutProperties(className, methodName, component);
            properties = DB_POINTCUT_PROPERTIES.putIfAbsent(key, created);
            if (properties == null) {
                properties = created;
            }
        }
        return properties;
    }
}

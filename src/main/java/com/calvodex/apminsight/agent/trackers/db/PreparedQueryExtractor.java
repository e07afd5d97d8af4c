package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads the SQL of a prepared statement from the driver's own fields, for statements prepared
 * before the agent could record them. Known fields: MySQL Connector/J ("query", whose
 * getOriginalSql() holds it, or "originalSql"), MS SQL Server ("userSQL"), H2 ("sqlStatement"),
 * Derby ("sqlText") and HSQLDB ("sql").
 */
public class PreparedQueryExtractor {

    private static final String[] SQL_FIELDS = {"originalSql", "userSQL", "sqlStatement", "sqlText", "sql"};

    /**
     * @return the SQL, or null when the driver keeps it in none of the known fields
     */
    public static String getPreparedQueryByReflection(Object prepStmt) {
        if (prepStmt == null) {
            return null;
        }
        try {
            for (Class<?> clz = prepStmt.getClass(); clz != null && clz != Object.class; clz = clz.getSuperclass()) {
                for (String fieldName : SQL_FIELDS) {
                    Object value = getFieldValue(prepStmt, clz, fieldName);
                    if (value instanceof String) {
                        return (String) value;
                    }
                }
                Object query = getFieldValue(prepStmt, clz, "query");
                if (query != null) {
                    try {
                        Method m = query.getClass().getMethod("getOriginalSql");
                        m.setAccessible(true);
                        Object value = m.invoke(query);
                        if (value instanceof String) {
                            return (String) value;
                        }
                    } catch (NoSuchMethodException e) {
                        // not a Connector/J query
                    }
                }
            }
        } catch (Throwable th) {
            JavaAgent.logger.debug("Unable to get prepared query by reflection from " + prepStmt.getClass().getName() + ". Exception: " + th.getMessage());
        }
        return null;
    }

    private static Object getFieldValue(Object obj, Class<?> clz, String fieldName) throws IllegalAccessException {
        try {
            Field f = clz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.get(obj);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}

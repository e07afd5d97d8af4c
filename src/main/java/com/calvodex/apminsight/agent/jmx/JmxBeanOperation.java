/*
 * Holds the target ObjectName, the operation name, and its arguments with their type names, for an
 * operation an extension invokes before its beans are read; nothing is validated or copied.
 */
package com.calvodex.apminsight.agent.jmx;

import java.util.Arrays;

/**
 * An operation to invoke on an MBean, with its arguments and their type names.
 */
public class JmxBeanOperation {

    private final String objectName;
    private final String operation;
    private final Object[] parameterValues;
    private final String[] parameterTypes;

    public JmxBeanOperation(String objectName, String operation, Object[] parameterValues, String[] parameterTypes) {
        this.objectName = objectName;
        this.operation = operation;
        this.parameterValues = parameterValues;
        this.parameterTypes = parameterTypes;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Returns the caller's array itself, so any change to it shows through here.
     */
    public Object[] getParameterValues() {
        return parameterValues;
    }

    public String[] getParameterTypes() {
        return parameterTypes;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each element, and prints null for a null array.
        return "JmxBeanOperation[objectName=" + objectName + ", operation=" + operation + ", parameterValues=" //No I18N
                + Arrays.toString(parameterValues) + ", parameterTypes=" + Arrays.toString(parameterTypes) + "]"; //No I18N
    }
}

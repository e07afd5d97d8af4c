/*
 * Runtime-retained method annotation with a required txnName, a component defaulting to "APP CODE"
 * and a name defaulting to the empty string.
 */
package com.calvodex.apminsight.agent.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApmRootTracker {
    String txnName();
    String component() default "APP CODE";
    String name() default "";
}

/*
 * Runtime-retained annotation for types or methods, carrying a component that defaults to "APP
 * CODE" and a name that defaults to the empty string.
 */
package com.calvodex.apminsight.agent.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// component based method tracking
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ApmTracker {
    String component() default "APP CODE";
    String name() default "";
}

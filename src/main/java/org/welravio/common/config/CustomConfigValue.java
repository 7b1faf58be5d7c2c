/*
 * Annotation kept at runtime so a binder can find it on fields by reflection. It carries one
 * string, the properties key to read.
 */
package org.welravio.common.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that ConfigBinderHandler fills from a properties key; an empty value means the
 * field name is the key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CustomConfigValue {
    String value() default "";
}

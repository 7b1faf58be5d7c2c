/*
 * Runtime marker for parameters and fields that the validator reads by reflection; its only
 * attribute is the message, empty by default.
 */
package org.welravio.common.validate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value must be neither null nor ""; message becomes the error's msg.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ParamNotNull {
    String message() default "";
}

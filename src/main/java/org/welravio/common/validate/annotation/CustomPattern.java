/*
 * Runtime annotation for parameters and fields; the validator reads the regex and message by
 * reflection, and an empty message means no custom text.
 */
package org.welravio.common.validate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A String value must match regex as a whole; message becomes the error's msg.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface CustomPattern {
    String regex();

    String message() default "";
}

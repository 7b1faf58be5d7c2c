/*
 * Field annotation kept at runtime, so serialization code can read each field's tag, a short, by
 * reflection.
 */
package org.welravio.common.util.serial;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The tag under which SerialUtils writes a field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TVLTag {
    short value();
}

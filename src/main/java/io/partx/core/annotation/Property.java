/*
 * Runtime-retained marker for fields and methods naming where a property comes from: a name, a
 * system property, an environment variable and a default. Every attribute defaults to empty.
 */
package io.partx.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Property {

    String value() default "";

    String name() default "";

    String sys() default "";

    String env() default "";

    String defaultValue() default "";

}

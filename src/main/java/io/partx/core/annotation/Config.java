package io.partx.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Config field injector.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Config {

    /**
     * Config name in config
     */
    String value() default "";

    /**
     * Config name in config
     */
    String name() default "";

    /**
     * System variable name
     */
    String sys() default "";

    /**
     * Environment variable name
     */
    String env() default "";

    /**
     * Default value if config name was not found
     */
    String defaultValue() default "";

}

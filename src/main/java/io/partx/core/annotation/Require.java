/*
 * Declares a runtime-retained annotation placed on types to list the classes a module depends on.
 */
package io.partx.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Module dependency.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Require {

    /**
     * Has no default, so each use must name its classes.
     */
    Class<?>[] value();

}

package io.partx.core.annotation;

import io.partx.core.Event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Context event listener
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Listen {

    /**
     * Observe event type.
     */
    Event.Type[] value() default {Event.Type.Initialize, Event.Type.Start, Event.Type.Shutdown, Event.Type.Shutdown,
            Event.Type.Failure};

    /**
     * Event order.
     * <p>
     * Use {@link Order} to get some pre-defined orders.
     */
    int order() default Order.Application;

    /**
     * Expected types.
     */
    Class<?>[] expect() default Object.class;

    /**
     * Pre-defined orders.
     */
    interface Order {

        /**
         * First order.
         */
        int First = Integer.MIN_VALUE;

        /**
         * Service listener order.
         */
        int Service = 100;

        /**
         * Application listener order.
         */
        int Application = 200;

        /**
         * Last order.
         */
        int Last = Integer.MAX_VALUE;

    }
}

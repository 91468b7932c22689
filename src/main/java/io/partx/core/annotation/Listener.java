package io.partx.core.annotation;

import io.partx.core.Event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark a method or type to consume events like {@link Event.Type#Initialize}, {@link Event.Type#Start},
 * {@link  Event.Type#Shutdown}, {@link Event.Type#Failure}.
 * <p>
 * If you do not define a {@link Listener#order()}, then the listener will act as a {@link
 * Listener.Order#Application}.
 *
 * @see Event.Type#Initialize
 * @see Event.Type#Shutdown
 * @see Event.Type#Start
 * @see Event.Type#Failure
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Listener {

    // Construct is not among the defaults, so a listener for it must list it explicitly.
    Event.Type[] value() default {Event.Type.Initialize, Event.Type.Start, Event.Type.Shutdown, Event.Type.Shutdown, Event.Type.Failure};

    int order() default Order.Application;

    Class<?>[] expect() default {Object.class};

    // First and Last use the int extremes, so no other order value can fall outside them.
    interface Order {
        int First = Integer.MIN_VALUE;
        int Service = 100;
        int Application = 200;
        int Last = Integer.MAX_VALUE;
    }
}

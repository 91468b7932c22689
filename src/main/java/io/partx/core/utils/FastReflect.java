/*
 * Hands out callable wrappers for reflected methods, in four shapes by argument count (zero or
 * one) and by whether a result is returned. The implementation is picked once: create loads the
 * class named by a system property, defaulting to LambdaFastReflect, and SINGLETON holds that
 * instance. The property therefore has to be set before the interface is first initialised.
 */
package io.partx.core.utils;

import java.lang.reflect.Method;

public interface FastReflect {

    Function0 invoke0(Method method);

    Function1 invoke1(Method method);

    Consumer0 accept0(Method method);

    Consumer1 accept1(Method method);


    // The implementation class can be chosen with the "partx.reflect.class" system property.
    static FastReflect create() {
        String reflectionClassName = System.getProperty("partx.reflect.class", LambdaFastReflect.class.getName());
        try {
            // The named class needs an accessible no-argument constructor; a class that does not
            // implement FastReflect fails the cast with an uncaught ClassCastException.
            return (FastReflect) Class.forName(reflectionClassName).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new IllegalStateException("Failed to load " + reflectionClassName, e);
        }
    }

    FastReflect SINGLETON = create();

    static FastReflect getInstance() {
        return SINGLETON;
    }

    @FunctionalInterface
    interface Function0 {

        Object invoke(Object object) throws Exception;
    }

    @FunctionalInterface
    interface Function1 {

        Object invoke(Object object, Object arg0) throws Exception;
    }

    @FunctionalInterface
    interface Consumer0 {

        void invoke(Object object) throws Exception;
    }

    @FunctionalInterface
    interface Consumer1 {

        void invoke(Object object, Object arg0) throws Exception;
    }
}

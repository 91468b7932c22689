/*
 * Builds the FastReflect wrappers from method handles. Each factory method unreflects the Method
 * through this class's lookup and returns a lambda that calls the handle. Access errors while
 * unreflecting surface at creation time as IllegalStateException. Anything thrown during a call,
 * including exceptions thrown by the target method itself, is rethrown as
 * IllegalArgumentException. The argument count is not checked up front, so a mismatch only shows
 * up when the wrapper is called.
 */
package io.partx.core.utils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

public class HandleFastReflect implements FastReflect {

    @Override
    public Function0 invoke0(Method method) {
        try {
            // unreflect performs Java access checks from this class unless the Method has had
            // setAccessible(true) applied.
            MethodHandle methodHandle = MethodHandles.lookup().unreflect(method);
            return object -> {
                try {
                    // invoke, unlike invokeExact, adapts the Object arguments and result by
                    // casting and boxing to the handle's real types.
                    return methodHandle.invoke(object);
                } catch (Throwable throwable) {
                    throw new IllegalArgumentException(throwable);
                }
            };
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Function1 invoke1(Method method) {
        try {
            MethodHandle methodHandle = MethodHandles.lookup().unreflect(method);
            return (object, arg0) -> {
                try {
                    // object is the receiver and arg0 the single parameter of an instance method.
                    return methodHandle.invoke(object, arg0);
                } catch (Throwable throwable) {
                    throw new IllegalArgumentException(throwable);
                }
            };
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Consumer0 accept0(Method method) {
        try {
            MethodHandle methodHandle = MethodHandles.lookup().unreflect(method);
            return object -> {
                try {
                    methodHandle.invoke(object);
                } catch (Throwable throwable) {
                    throw new IllegalArgumentException(throwable);
                }
            };
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Consumer1 accept1(Method method) {
        try {
            MethodHandle methodHandle = MethodHandles.lookup().unreflect(method);
            return (object, arg0) -> {
                try {
                    methodHandle.invoke(object, arg0);
                } catch (Throwable throwable) {
                    throw new IllegalArgumentException(throwable);
                }
            };
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

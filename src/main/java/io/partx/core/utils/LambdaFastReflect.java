/*
 * Builds the FastReflect wrappers with LambdaMetafactory, which creates a class that implements
 * the functional interface and calls the target method directly. It is the implementation
 * FastReflect.create falls back to. Each factory method first checks the parameter count, then
 * unreflects the Method through this class's lookup. It then links a call site whose interface
 * method works on Object while the target types come from the method's declaring class, return
 * type and wrapped parameter type. Invoking the call site target with no captured values yields
 * the wrapper. invoke0 and invoke1 reuse accept0 and accept1 for void targets. Any failure while
 * linking becomes IllegalArgumentException naming the method.
 */
package io.partx.core.utils;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Primitives;

import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

class LambdaFastReflect implements FastReflect {

    @Override
    public Function0 invoke0(Method method) {
        Preconditions.checkArgument(method.getParameterCount() == 0, "param num is not 0: " + method);
        // Void methods are wrapped as consumers that return null.
        if (method.getReturnType() == void.class) {
            Consumer0 consumer0 = accept0(method);
            return object -> {
                consumer0.invoke(object);
                return null;
            };
        }
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
            // The factory type takes no captured values, the interface method is erased to
            // (Object)Object, and the instantiated type (declaring class)return type makes the
            // generated code cast the receiver and box a primitive result; String.length() becomes
            // (String)int, returning an Integer.
            CallSite site = LambdaMetafactory.metafactory(lookup,
                    "invoke",
                    MethodType.methodType(Function0.class),
                    MethodType.methodType(Object.class, Object.class),
                    lookup.unreflect(method),
                    MethodType.methodType(method.getReturnType(),
                            method.getDeclaringClass()));
            // invokeExact needs the static type to match the factory type exactly, hence the cast
            // to Function0.
            return (Function0) site.getTarget().invokeExact();
        } catch (Throwable throwable) {
            // Covers access failures from unreflect as well as linkage errors from the
            // metafactory.
            throw new IllegalArgumentException(throwable.getMessage() + ": " + method, throwable);
        }
    }

    @Override
    public Function1 invoke1(Method method) {
        Preconditions.checkArgument(method.getParameterCount() == 1, "param num is not 1: " + method);
        if (method.getReturnType() == void.class) {
            Consumer1 consumer1 = accept1(method);
            return (object, arg0) -> {
                consumer1.invoke(object, arg0);
                return null;
            };
        }
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
            CallSite site = LambdaMetafactory.metafactory(lookup,
                    "invoke",
                    MethodType.methodType(Function1.class),
                    MethodType.methodType(Object.class, Object.class, Object.class),
                    lookup.unreflect(method),
                    MethodType.methodType(method.getReturnType(),
                            method.getDeclaringClass(),
                            Primitives.wrap(method.getParameterTypes()[0])));
            return (Function1) site.getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw new IllegalArgumentException(throwable.getMessage() + ": " + method, throwable);
        }
    }

    @Override
    public Consumer0 accept0(Method method) {
        Preconditions.checkArgument(method.getParameterCount() == 0, "param num is not 0: " + method);
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
            CallSite site = LambdaMetafactory.metafactory(lookup,
                    "invoke",
                    MethodType.methodType(Consumer0.class),
                    MethodType.methodType(void.class, Object.class),
                    lookup.unreflect(method),
                    MethodType.methodType(void.class, method.getDeclaringClass()));
            return (Consumer0) site.getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw new IllegalArgumentException(throwable.getMessage() + ": " + method, throwable);
        }
    }

    @Override
    public Consumer1 accept1(Method method) {
        Preconditions.checkArgument(method.getParameterCount() == 1, "param num is not 1: " + method);
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
            CallSite site = LambdaMetafactory.metafactory(lookup,
                    "invoke",
                    MethodType.methodType(Consumer1.class),
                    MethodType.methodType(void.class, Object.class, Object.class),
                    lookup.unreflect(method),
                    MethodType.methodType(void.class, method.getDeclaringClass(), Primitives.wrap(method.getParameterTypes()[0])));
            return (Consumer1) site.getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw new IllegalArgumentException(throwable.getMessage() + ": " + method, throwable);
        }
    }
}

/*
 * Turns annotations on classes that Guice builds into handler records kept in a shared
 * ModuleRegistry. A type listener is bound to every type the injector meets. It checks the raw
 * class for a class-level @Listen, and its declared methods and fields for @Config, @Listen and
 * @Metric. It registers one members injector per annotation found. Guice runs each injector on
 * every instance of that type after its own injection. The injector then builds an EventHandler,
 * MetricHandler or ConfigHandler bound to that instance and adds it to the registry. Each
 * injection of an instance registers new handlers, so a type instantiated twice yields two sets of
 * entries.
 */
package io.partx.core.impl;

import com.codahale.metrics.Gauge;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.MembersInjector;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import io.partx.core.Event;
import io.partx.core.EventListener;
import io.partx.core.ModuleRegistry;
import io.partx.core.annotation.Config;
import io.partx.core.annotation.Listen;
import io.partx.core.annotation.Metric;
import io.partx.core.utils.Yaml;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Guice module whose only binding is the annotation scanner. The registry given here is the one
 * every handler is registered into.
 */
public class KernalModule extends AbstractModule {
    private final ModuleRegistry moduleRegistry;

    public KernalModule(ModuleRegistry moduleRegistry) {
        this.moduleRegistry = moduleRegistry;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void configure() {
        // Matchers.any() means every type the injector provisions or injects members into is
        // scanned, framework types included, not just application classes.
        bindListener(Matchers.any(), new AnnotationTypeListener(moduleRegistry));
    }

    @SuppressWarnings("unchecked")
    private static class AnnotationTypeListener implements TypeListener {
        private final ModuleRegistry moduleRegistry;

        private AnnotationTypeListener(ModuleRegistry moduleRegistry) {
            this.moduleRegistry = moduleRegistry;
        }

        @SuppressWarnings("unchecked")
        public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
            // The raw type drops generic parameters, so annotations are read from the declared
            // class itself.
            Class<? super I> clazz = type.getRawType();

            // support @Listen on class
            Listen listenOnClass = clazz.getAnnotation(Listen.class);
            if (listenOnClass != null) {
                // A class-level listener is later cast to EventListener, so misuse is rejected
                // here, when the type is first seen, rather than at injection.
                if (!EventListener.class.isAssignableFrom(clazz)) {
                    throw new IllegalStateException(
                            "@Listen can only use with class implement " + EventListener.class.getName() + ", but used in " + clazz.getName());
                }
                encounter.register(new ListenerAnnotatedInjector<>(listenOnClass, clazz, moduleRegistry));
            }

            // support @Config, @Listen and @Metric on methods
            for (Method method : clazz.getDeclaredMethods()) {
                Config configOnMethod = method.getAnnotation(Config.class);
                Listen listenOnMethod = method.getAnnotation(Listen.class);
                Metric metricOnMethod = method.getAnnotation(Metric.class);
                if (configOnMethod != null) {
                    encounter.register(new ConfigAnnotatedInjector<>(configOnMethod, method, moduleRegistry));
                }
                if (listenOnMethod != null) {
                    encounter.register(new ListenerAnnotatedInjector<>(listenOnMethod, method, moduleRegistry));
                }
                if (metricOnMethod != null) {
                    encounter.register(new MetricAnnotatedInjector<>(metricOnMethod, moduleRegistry, method));
                }
            }

            // support @Config and @Metric on fields
            for (Field field : clazz.getDeclaredFields()) {
                Config configOnField = field.getAnnotation(Config.class);
                Metric metricOnField = field.getAnnotation(Metric.class);
                if (configOnField != null) {
                    encounter.register(new ConfigAnnotatedInjector<>(configOnField, field, moduleRegistry));
                }
                if (metricOnField != null) {
                    encounter.register(new MetricAnnotatedInjector<>(metricOnField, moduleRegistry, field));
                }
            }
        }
    }

    private static class MetricAnnotatedInjector<T> implements MembersInjector<T> {
        private final ModuleRegistry moduleRegistry;
        private final Metric metric;
        /**
         * Maps an instance to its metric. It is only applied when the MetricHandler's supplier is
         * called, not at construction.
         */
        private final Function<T, com.codahale.metrics.Metric> metricGetter;
        private final Object origin;

        private MetricAnnotatedInjector(Metric metric, ModuleRegistry moduleRegistry, Method method) {
            this.metric = metric;
            this.moduleRegistry = moduleRegistry;
            this.origin = method;
            // Allows non-public @Metric methods to be invoked reflectively.
            method.setAccessible(true);
            // The choice is made once, from the declared return type. For example, a method
            // returning a Counter is called once and its result registered, while a method
            // returning long becomes a Gauge that calls it on every read.
            if (com.codahale.metrics.Metric.class.isAssignableFrom(method.getReturnType())) {
                this.metricGetter = t -> {
                    try {
                        return (com.codahale.metrics.Metric) method.invoke(t);
                    } catch (InvocationTargetException e) {
                        // InvocationTargetException is unwrapped, so the reported cause is the
                        // exception the method itself threw.
                        throw new IllegalStateException("Failed to invoke listener: " + method, e.getCause());
                    } catch (Throwable e) {
                        throw new IllegalStateException("Failed to invoke listener: " + method, e);
                    }
                };
            } else {
                // Each Gauge read invokes the method again, so a failure shows up as an exception
                // from getValue at reporting time, not at registration.
                this.metricGetter = t -> (Gauge<Object>) () -> {
                    try {
                        return method.invoke(t);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException("Failed to invoke listener: " + method, e.getCause());
                    } catch (Throwable e) {
                        throw new IllegalStateException("Failed to invoke listener: " + method, e);
                    }
                };
            }
        }

        private MetricAnnotatedInjector(Metric metric, ModuleRegistry moduleRegistry, Field field) {
            this.metric = metric;
            this.moduleRegistry = moduleRegistry;
            this.origin = field;
            // Allows private @Metric fields to be read.
            field.setAccessible(true);
            if (com.codahale.metrics.Metric.class.isAssignableFrom(field.getType())) {
                this.metricGetter = t -> {
                    try {
                        // The field is read when the handler resolves the supplier. A Metric field
                        // that is still null at that point fails the null check in
                        // MetricHandler.register.
                        return (com.codahale.metrics.Metric) field.get(t);
                    } catch (Throwable e) {
                        throw new IllegalStateException("Failed to invoke @Metric field: " + field, e);
                    }
                };
            } else {
                // The Gauge reads the field's current value on every poll, so later assignments to
                // the field are reflected in the metric.
                this.metricGetter = t -> (Gauge<Object>) () -> {
                    try {
                        return field.get(t);
                    } catch (Throwable e) {
                        throw new IllegalStateException("Failed to invoke @Metric field: " + field, e);
                    }
                };
            }
        }

        @Override
        public void injectMembers(T instance) {
            moduleRegistry.register(MetricHandler.class,
                    MetricHandler.builder()
                            .name(metric.value()).origin(origin).getter(() -> metricGetter.apply(instance))
                            .build());
        }
    }

    /**
     * Exactly one of clazz and method is non-null, depending on the constructor used. This decides
     * whether the whole instance is the listener or a single method is adapted into one.
     */
    private static class ListenerAnnotatedInjector<T> implements MembersInjector<T> {
        private final ModuleRegistry moduleRegistry;
        private final Listen listener;
        private final Method method;
        private final Class<?> clazz;

        private ListenerAnnotatedInjector(Listen listener, Class<?> clazz, ModuleRegistry moduleRegistry) {
            this.moduleRegistry = moduleRegistry;
            this.listener = listener;
            this.method = null;
            this.clazz = clazz;
        }

        private ListenerAnnotatedInjector(Listen listener, Method method, ModuleRegistry moduleRegistry) {
            this.moduleRegistry = moduleRegistry;
            this.listener = listener;
            this.method = method;
            this.clazz = null;
        }

        @Override
        public void injectMembers(T instance) {
            // For a class-level @Listen, the instance itself is the EventListener. The cast cannot
            // fail because hear already checked that the class implements EventListener.
            if (clazz != null) {
                moduleRegistry.register(EventHandler.class,
                        EventHandler.builder()
                                .type(Sets.newHashSet(listener.value()))
                                .expect(
                                        listener.expect().length == 0 || (listener.expect().length == 1 && listener.expect()[0].equals(Object.class))
                                                ? Collections.emptySet()
                                                : Sets.newHashSet(listener.expect())
                                )
                                .instance(instance)
                                .order(listener.order())
                                .listener((EventListener) instance)
                                .build());
            } else if (method != null) {
                moduleRegistry.register(EventHandler.class, createMethodEventListener(listener, method, instance));
            }
        }

        private static <I> EventHandler createMethodEventListener(Listen listener, Method method, I instance) {
            // No setAccessible call is made before invoking, so both the declaring class and the
            // method must be public for Method.invoke to succeed.
            Preconditions.checkState(Modifier.isPublic(method.getDeclaringClass().getModifiers()), "Method class not public for access: " + method);
            Preconditions.checkState(Modifier.isPublic(method.getModifiers()), "Method not public for access: " + method);
            int paramCount = method.getParameterCount();
            boolean isEvent = false;
            boolean isThrowable = false;
            // Accepted shapes are m(), m(EventSubtype) and m(ThrowableSubtype); anything else
            // fails when the instance is injected.
            Preconditions.checkState(paramCount == 0 || paramCount == 1, "Invalid @Listen method parameter num: " + method);
            if (paramCount == 1) {
                isEvent = Event.class.isAssignableFrom(method.getParameterTypes()[0]);
                isThrowable = Throwable.class.isAssignableFrom(method.getParameterTypes()[0]);
                Preconditions.checkState(isEvent || isThrowable, "Invalid @Listen method parameter type: " + method);
            }

            EventHandler.EventHandlerBuilder builder = EventHandler.builder()
                    .instance(instance)
                    .type(Sets.newHashSet(listener.value()))
                    .expect(
                            listener.expect().length == 0 || (listener.expect().length == 1 && listener.expect()[0].equals(Object.class))
                                    ? Collections.emptySet()
                                    : Sets.newHashSet(listener.expect())
                    )
                    .order(listener.order());

            // A no-argument method ignores the event and runs on every event that reaches it.
            if (paramCount == 0) {
                return builder.listener(event -> {
                    try {
                        method.invoke(instance);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Failed to invoke listener: " + method, e);
                    } catch (InvocationTargetException e) {
                        // The method's own exception becomes the cause, so callers see it rather
                        // than the reflection wrapper.
                        throw new IllegalStateException(e.getCause());
                    }
                }).build();
            } else {
                // The Throwable branch is tested first. It passes the event's cause, not the
                // event. If the cause is not an instance of the parameter type, Method.invoke
                // throws IllegalArgumentException, which is rethrown wrapped. Declaring a matching
                // expect limits calls to fitting causes.
                if (isThrowable) {
                    return builder.listener(event -> {
                        try {
                            method.invoke(instance, event.getCause());
                        } catch (InvocationTargetException e) {
                            throw new IllegalStateException(e.getCause());
                        } catch (Throwable e) {
                            throw new IllegalStateException(e);
                        }
                    }).build();
                } else {
                    return builder.listener(event -> {
                        try {
                            // The event is passed directly. An event whose runtime class is not
                            // the declared parameter type makes invoke fail, and that failure is
                            // rethrown as IllegalStateException.
                            method.invoke(instance, event);
                        } catch (InvocationTargetException e) {
                            throw new IllegalStateException(e.getCause());
                        } catch (Throwable e) {
                            throw new IllegalStateException("Failed to invoke listener: " + method, e);
                        }
                    }).build();
                }
            }
        }
    }

    private static class ConfigAnnotatedInjector<T> implements MembersInjector<T> {
        private final Config config;
        private final ModuleRegistry moduleRegistry;
        private final ValueSetter<T> setter;

        private ConfigAnnotatedInjector(Config config, final Field field, ModuleRegistry moduleRegistry) {
            this.config = config;
            this.moduleRegistry = moduleRegistry;
            String name = field.getName();
            Class<?> type = field.getType();
            // Allows private @Config fields to be read for the initial value and written on
            // update.
            field.setAccessible(true);
            this.setter = new ValueSetter<T>() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public Object getInitialValue(T instance) {
                    try {
                        // Read when the instance is injected, so it reflects the constructor and
                        // any Guice-injected value.
                        return field.get(instance);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Failed to get initial value of field " + field + " in " + instance, e);
                    }
                }

                @Override
                public Class<?> getType() {
                    return type;
                }

                @Override
                public void updateValue(T instance, Object value) {
                    try {
                        field.set(instance, value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Failed to set value for field " + field + " in " + instance);
                    }
                }
            };
        }

        private ConfigAnnotatedInjector(Config config, final Method method, ModuleRegistry moduleRegistry) {
            this.moduleRegistry = moduleRegistry;
            this.config = config;
            String methodName = method.getName();
            // A setter must take exactly one argument; that argument's type is the target type for
            // decoding.
            Preconditions.checkState(
                    method.getParameterCount() == 1,
                    "@Conf(name) void setConfig(Type value) should has only single parameter"
            );
            Class parameterType = method.getParameterTypes()[0];
            // The setter variant keeps the default getInitialValue, so its recorded initial value
            // is always null.
            this.setter = new ValueSetter<T>() {
                @Override
                public String getName() {
                    return methodName;
                }

                @Override
                public Class<?> getType() {
                    return parameterType;
                }

                @Override
                public void updateValue(T instance, Object value) {
                    try {
                        method.invoke(instance, value);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException("Failed to invoke listener: " + method, e.getCause());
                    } catch (Throwable e) {
                        throw new IllegalStateException("Failed to invoke listener: " + method, e);
                    }
                }
            };
        }

        /**
         * Hides whether a config target is a field or a setter. getType supplies the conversion
         * target, and the two defaults give setter-backed targets a null initial value and a reset
         * that does nothing.
         */
        public interface ValueSetter<S> {
            String getName();

            default Object getInitialValue(S instance) {
                return null;
            }

            Class<?> getType();

            void updateValue(S instance, Object value);

            default void resetValue(S instance, Object initialValue) {

            }
        }

        @Override
        public void injectMembers(T instance) {
            // Captured once per instance and handed both to the handler and to the resetter
            // closure below.
            Object initialValue = setter.getInitialValue(instance);
            // A non-blank name() wins; otherwise value() is used. For example,
            // @Config("server.port") with no name gives "server.port".
            String name = !StringUtils.isBlank(config.name()) ? config.name() : config.value();
            moduleRegistry.register(ConfigHandler.class,
                    ConfigHandler.builder()
                            .name(name)
                            .type(setter.getType())
                            .sys(config.sys())
                            .env(config.env())
                            .defaultValue(config.defaultValue())
                            .initialValue(initialValue)
                            .updater(new Runnable() {
                                // Filled only when some caller runs Injector.injectMembers on this
                                // runnable. Until then run fails with the "Injector not set up"
                                // message.
                                @Inject
                                private Injector injector;

                                @Override
                                public void run() {
                                    Preconditions.checkNotNull(injector, "Injector not set up");
                                    io.partx.core.Config config = injector.getInstance(io.partx.core.Config.class);
                                    if (!StringUtils.isEmpty(name) && injector.getInstance(io.partx.core.Config.class).contains(name)) {
                                        Optional<?> opt = config.get(name, setter.getType());
                                        // A key that Config contains but cannot produce as this
                                        // type leaves the member unchanged and does not fall back
                                        // to the other sources.
                                        if (!opt.isPresent()) {
                                            return;
                                        }
                                        setter.updateValue(instance, opt.get());
                                        return;
                                    }
                                    // The system property is only consulted when the annotation
                                    // names one; an unset property falls through to env.
                                    if (!StringUtils.isEmpty(ConfigAnnotatedInjector.this.config.sys())) {
                                        String sysValue = System.getProperty(ConfigAnnotatedInjector.this.config.sys());
                                        if (sysValue != null) {
                                            setFieldValue(instance, sysValue, "system");
                                            return;
                                        }
                                    }
                                    if (!StringUtils.isEmpty(ConfigAnnotatedInjector.this.config.env())) {
                                        String envValue = System.getenv(ConfigAnnotatedInjector.this.config.env());
                                        if (envValue != null) {
                                            setFieldValue(instance, envValue, "env");
                                            return;
                                        }
                                    }
                                    // The default is applied only when non-empty. With no source
                                    // at all, the member keeps whatever value it already had.
                                    if (!StringUtils.isEmpty(ConfigAnnotatedInjector.this.config.defaultValue())) {
                                        setFieldValue(instance, ConfigAnnotatedInjector.this.config.defaultValue(), "default");
                                    }
                                }
                            })
                            .resetter(() -> {
                                try {
                                    // Failures are rewrapped with the member name and instance, so
                                    // a failed reset identifies its target.
                                    setter.resetValue(instance, initialValue);
                                } catch (Throwable e) {
                                    throw new IllegalStateException("Failed to reset " + setter.getName() + " in " + instance, e);
                                }
                            })
                            .build());
        }

        /**
         * Converts a raw string with Yaml.decodeValue to the member's type and stores it. from
         * labels the source ("system", "env" or "default") in the error message.
         */
        private void setFieldValue(T instance, String strValue, String from) {
            try {
                setter.updateValue(instance, Yaml.decodeValue(strValue, setter.getType()));
            } catch (Throwable e) {
                throw new IllegalStateException(
                        "Failed to set value: " + setter.getName() + " = " + strValue + " (" + from + ") in " + instance, e);
            }
        }
    }
}

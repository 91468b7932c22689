/*
 * Wires annotation scanning into Guice: one TypeListener, bound for every type, inspects each
 * encountered class for @Listener, @Property and @Metric on the class itself, its declared methods
 * and its declared fields, and attaches one MembersInjector per annotation found. When Guice later
 * injects an instance of that type, each injector builds a handler object (EventHandler,
 * ConfigHandler or MetricHandler) bound to that instance and registers it in the ModuleRegistry
 * given to the constructor. That registry is the only state shared between the listener and all
 * injectors. Annotations therefore take effect only after an instance has been created or
 * member-injected by an injector that includes this module, and the handlers are acted on later by
 * whoever injects or reads them from the registry.
 */
package io.partx.core.internal;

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

import io.partx.core.Config;
import io.partx.core.Event;
import io.partx.core.EventListener;
import io.partx.core.annotation.Listener;
import io.partx.core.annotation.Metric;
import io.partx.core.annotation.Property;
import io.partx.core.utils.FastReflect;
import io.partx.core.utils.Yaml;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 核心AOP注解
 */
public class KernalModule extends AbstractModule {
    /**
     * Registry that receives every handler built by the injectors below; the same object is passed
     * down to the listener and from there to each injector.
     */
    private final ModuleRegistry moduleRegistry;

    public KernalModule(ModuleRegistry moduleRegistry) {
        this.moduleRegistry = moduleRegistry;
    }

    @Override
    protected void configure() {
        // Matchers.any() makes Guice call hear for every type it encounters, so a class needs no
        // marker beyond the annotations themselves.
        bindListener(Matchers.any(), new AnnotationTypeListener(moduleRegistry));
    }

    /**
     * Runs once per type Guice encounters, before any instance of it exists; it only inspects the
     * class and registers injectors, which then run for each instance of that type.
     */
    private static class AnnotationTypeListener implements TypeListener {
        private final ModuleRegistry moduleRegistry;

        private AnnotationTypeListener(ModuleRegistry moduleRegistry) {
            this.moduleRegistry = moduleRegistry;
        }

        @Override
        public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
            // Only the raw class is inspected, so generic type arguments play no part in which
            // annotations are found.
            Class<? super I> clazz = type.getRawType();
            {
                // A class-level @Listener makes the whole object the event listener; the type
                // check throws during the type encounter, so a misannotated class stops injection
                // instead of failing later at dispatch.
                Listener listenerOnClass = clazz.getAnnotation(Listener.class);
                if (null != listenerOnClass) {
                    if (!EventListener.class.isAssignableFrom(clazz)) {
                        throw new IllegalStateException(
                                "@Listen can only use with class implement " + EventListener.class.getName()
                                        + ", but used in " + clazz.getName());
                    }
                    encounter.register(
                            new ListenerAnnotatedInjector<>(listenerOnClass, clazz, moduleRegistry)
                    );
                }
            }

            // getDeclaredMethods and getDeclaredFields return members of any visibility declared
            // on this class itself; inherited members are not part of this scan. A member carrying
            // several annotations gets one injector per annotation.
            for (Method method : clazz.getDeclaredMethods()) {
                Property propertyOnMethod = method.getAnnotation(Property.class);
                Listener listenerOnMethod = method.getAnnotation(Listener.class);
                Metric metricOnMethod = method.getAnnotation(Metric.class);

                if (null != propertyOnMethod) {
                    encounter.register(new ConfigAnnotatedInjector<>(propertyOnMethod, method, moduleRegistry));
                }
                if (null != listenerOnMethod) {
                    encounter.register(new ListenerAnnotatedInjector<>(listenerOnMethod, method, moduleRegistry));
                }
                if (null != metricOnMethod) {
                    encounter.register(new MetricAnnotatedInjector<>(metricOnMethod, moduleRegistry, method));
                }
            }

            // 字段注入
            for (Field field : clazz.getDeclaredFields()) {
                Property propertyOnField = field.getAnnotation(Property.class);
                Metric metricOnField = field.getAnnotation(Metric.class);
                if (null != propertyOnField) {
                    encounter.register(new ConfigAnnotatedInjector<>(propertyOnField, field, moduleRegistry));
                }
                if (null != metricOnField) {
                    encounter.register(new MetricAnnotatedInjector<>(metricOnField, moduleRegistry, field));
                }
            }
        }
    }

    private static class MetricAnnotatedInjector<T> implements MembersInjector<T> {
        private final ModuleRegistry moduleRegistry;
        private final Metric metric;
        /**
         * Maps an instance to its metric; it is applied lazily through the handler's getter, not
         * at injection time.
         */
        private final Function<T, com.codahale.metrics.Metric> metricGetter;
        /**
         * The annotated Method or Field, passed on as the handler's origin so its error message
         * can name where a metric came from.
         */
        private final Object origin;

        private MetricAnnotatedInjector(Metric metric, ModuleRegistry moduleRegistry, Method method) {
            this.metric = metric;
            this.moduleRegistry = moduleRegistry;
            this.origin = method;
            FastReflect.Function0 metricGetter = FastReflect.getInstance().invoke0(method);
            // A method whose return type is a Metric is called each time the getter is applied and
            // its result used as is; any other return type, e.g. a method returning int, is
            // wrapped in a Gauge whose getValue calls the method on every read, so the gauge
            // reports the live value rather than a snapshot.
            if (com.codahale.metrics.Metric.class.isAssignableFrom(method.getReturnType())) {
                this.metricGetter = instance -> {
                    try {
                        return (com.codahale.metrics.Metric) metricGetter.invoke(instance);
                    } catch (Throwable throwable) {
                        throw new IllegalStateException("Failed to invoke listener: " + method, throwable);
                    }
                };
            } else {
                this.metricGetter = instance -> (Gauge) () -> {
                    try {
                        return metricGetter.invoke(instance);
                    } catch (InvocationTargetException e) {
                        // The invoker's InvocationTargetException is unwrapped so the method's own
                        // exception becomes the cause.
                        throw new IllegalStateException("Failed to invoke listener: " + method, e.getCause());
                    } catch (Throwable throwable) {
                        throw new IllegalStateException("Failed to invoke listener: " + method, throwable);
                    }
                };
            }
        }

        private MetricAnnotatedInjector(Metric metric, ModuleRegistry moduleRegistry, Field field) {
            this.metric = metric;
            this.moduleRegistry = moduleRegistry;
            this.origin = field;
            // Allows field.get below to read non-public fields, which would otherwise raise
            // IllegalAccessException.
            field.setAccessible(true);

            // A field of Metric type is read when the getter is applied, so the field must already
            // hold a metric by then; any other field type becomes a FieldGauge that reads the
            // field on every getValue.
            if (com.codahale.metrics.Metric.class.isAssignableFrom(field.getType())) {
                metricGetter = instance -> {
                    try {
                        return (com.codahale.metrics.Metric) field.get(instance);
                    } catch (Throwable throwable) {
                        throw new IllegalStateException("Failed to invoke @Metric field: " + field, throwable);
                    }
                };
            } else {
                metricGetter = instance -> new FieldGauge(field, instance);
            }
        }

        /**
         * Gauge over one field of one object, reading it at each getValue so later assignments to
         * the field show up in the metric.
         */
        private static class FieldGauge implements Gauge<Object> {
            private final Field field;
            private final Object instance;

            public FieldGauge(Field field, Object instance) {
                this.field = field;
                this.instance = instance;
            }

            @Override
            public boolean equals(Object obj) {
                // Equality uses reference identity on both the Field object and the instance;
                // hashCode combines the same two values so equal gauges hash alike.
                return obj instanceof FieldGauge && ((FieldGauge) obj).field == field && ((FieldGauge) obj).instance == instance;
            }

            @Override
            public int hashCode() {
                return new HashCodeBuilder().append(field).append(instance).build();
            }

            @Override
            public Object getValue() {
                try {
                    return field.get(instance);
                } catch (Throwable throwable) {
                    throw new IllegalStateException("Failed to invoke @Metric field: " + field, throwable);
                }
            }
        }

        @Override
        public void injectMembers(T instance) {
            // Each injected instance registers its own MetricHandler; the supplier captures the
            // instance, and the metric is only obtained when the supplier is called.
            moduleRegistry.register(
                    MetricHandler.class,
                    MetricHandler.builder()
                            .name(metric.value())
                            .origin(origin)
                            .getter(() -> metricGetter.apply(instance))
                            .build()
            );
        }
    }

    private static class ListenerAnnotatedInjector<T> implements MembersInjector<T> {
        private final ModuleRegistry moduleRegistry;
        private final Listener listener;
        private final Method method;
        private final Class<?> clazz;

        private ListenerAnnotatedInjector(Listener listener, Class<?> clazz, ModuleRegistry moduleRegistry) {
            this.moduleRegistry = moduleRegistry;
            this.listener = listener;
            this.method = null;
            this.clazz = clazz;
        }

        private ListenerAnnotatedInjector(Listener listener, Method method, ModuleRegistry moduleRegistry) {
            this.moduleRegistry = moduleRegistry;
            this.listener = listener;
            this.method = method;
            this.clazz = null;
        }

        @Override
        public void injectMembers(T instance) {
            // Class mode casts the instance to EventListener; the type check made in hear
            // guarantees the cast holds.
            if (null != clazz) {
                // expect is normalized: no classes, or the single class Object, become an empty
                // set, which notify treats as accepting an event whatever its cause; otherwise the
                // listener runs only when the cause is an instance of a listed class, e.g. expect
                // {IOException} accepts a FileNotFoundException cause but not a null one. An empty
                // type set likewise matches every event type.
                moduleRegistry.register(
                        EventHandler.class,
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
                                .build()
                );
            } else if (null != method) {
                moduleRegistry.register(
                        EventHandler.class,
                        createMethodEventListener(listener, method, instance)
                );
            }
        }

        /**
         * Both the method and its declaring class must be public; checkState throws
         * IllegalStateException at injection time otherwise.
         */
        private static <I> EventHandler createMethodEventListener(Listener listener, Method method, I instance) {
            Preconditions.checkState(Modifier.isPublic(method.getDeclaringClass().getModifiers()),
                    "Method class not public for access: " + method);
            Preconditions.checkState(Modifier.isPublic(method.getModifiers()),
                    "Method not public for access: " + method);

            // 必须是 (void() / void(Event) / void(Throwable))
            final int paramCount = method.getParameterCount();
            boolean isEvent = false;
            boolean isThrowable = false;
            // Allowed shapes are no parameter, or one parameter assignable to Event or to
            // Throwable; anything else fails here.
            Preconditions.checkState(paramCount == 0 || paramCount == 1,
                    "Invalid @Listen method parameter num: " + method);
            if (paramCount == 1) {
                isEvent = Event.class.isAssignableFrom(method.getParameterTypes()[0]);
                isThrowable = Throwable.class.isAssignableFrom(method.getParameterTypes()[0]);
                Preconditions.checkState(isEvent || isThrowable,
                        "Invalid @Listen method parameter type: " + method);
            }

            EventHandler.EventHandlerBuilder builder = EventHandler.builder()
                    .instance(instance)
                    .type(Sets.newHashSet(listener.value()))
                    .expect(
                            listener.expect().length == 0 ||
                                    (listener.expect().length == 1 && listener.expect()[0].equals(Object.class))
                                    ? Collections.emptySet()
                                    : Sets.newHashSet(listener.expect())
                    )
                    .order(listener.order());

            // Three call shapes: with no parameter the event is ignored; a Throwable parameter
            // receives event.getCause(), which can be null when the expect set is empty, since
            // notify then calls the handler whatever the cause; an Event parameter receives the
            // event itself. A parameter type fitting both Event and Throwable takes the Throwable
            // branch.
            if (paramCount == 0) {
                // The invoker is created once here and reused by every dispatch.
                FastReflect.Function0 methodInvoker = FastReflect.getInstance().invoke0(method);
                return builder.listener(
                        event -> {
                            try {
                                methodInvoker.invoke(instance);
                            } catch (InvocationTargetException e) {
                                // InvocationTargetException is unwrapped so the listener's own
                                // exception becomes the cause seen by notify.
                                throw new IllegalStateException(e.getCause());
                            } catch (Throwable throwable) {
                                throw new IllegalStateException("Failed to invoke listener: " + method, throwable);
                            }
                        }
                ).build();
            } else if (isThrowable) {
                FastReflect.Function1 methodInvoker = FastReflect.getInstance().invoke1(method);
                return builder.listener(
                        event -> {
                            try {
                                methodInvoker.invoke(instance, event.getCause());
                            } catch (InvocationTargetException e) {
                                throw new IllegalStateException(e.getCause());
                            } catch (Throwable throwable) {
                                throw new IllegalStateException(throwable);
                            }
                        }
                ).build();
            } else {
                FastReflect.Function1 methodInvoker = FastReflect.getInstance().invoke1(method);
                return builder.listener(
                        event -> {
                            try {
                                methodInvoker.invoke(instance, event);
                            } catch (InvocationTargetException e) {
                                throw new IllegalStateException(e.getCause());
                            } catch (Throwable throwable) {
                                throw new IllegalStateException("Failed to invoke listener: " + method, throwable);
                            }
                        }
                ).build();
            }
        }
    }

    private static class ConfigAnnotatedInjector<T> implements MembersInjector<T> {
        private final Property property;
        private final ModuleRegistry moduleRegistry;
        /**
         * Uniform access to the target member: its name, the declared type used for conversion,
         * and how to write a value.
         */
        private final ValueSetter<T> setter;

        private ConfigAnnotatedInjector(Property property, Field field, ModuleRegistry moduleRegistry) {
            this.property = property;
            this.moduleRegistry = moduleRegistry;

            // The field name and declared type are captured up front; the type is what Config.get
            // and Yaml.decodeValue receive as the target type.
            final String name = field.getName();
            final Class<?> type = field.getType();
            field.setAccessible(true);
            this.setter = new ValueSetter<T>() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public Object getInitialValue(T instance) {
                    try {
                        // Reading the field at injection time yields the value it was initialized
                        // with, which becomes the handler's initial value.
                        return field.get(instance);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Failed to get initial value of field " + field + " in " + instance, e);
                    }
                }

                @Override
                public Class<?> getType() {
                    return type;
                }

                public void updateValue(T instance, Object value) {
                    try {
                        field.set(instance, value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Failed to set value for field " + field + " in " + instance);
                    }
                }
            };
        }

        private ConfigAnnotatedInjector(Property property, Method method, ModuleRegistry moduleRegistry) {
            this.moduleRegistry = moduleRegistry;
            this.property = property;

            final String methodName = method.getName();
            final FastReflect.Function1 methodInvoker = FastReflect.getInstance().invoke1(method);
            // The method must take exactly one argument, whose type becomes the conversion type;
            // method setters keep the default getInitialValue, so their initial value is null.
            Preconditions.checkState(method.getParameterCount() == 1,
                    "@Conf(name) void setConfig(Type value) should has only single parameter");
            final Class parameterType = method.getParameterTypes()[0];

            this.setter = new ValueSetter<T>() {
                @Override
                public String getName() {
                    return methodName;
                }

                @Override
                public Class<?> getType() {
                    return parameterType;
                }

                public void updateValue(T instance, Object value) {
                    try {
                        methodInvoker.invoke(instance, value);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException("Failed to invoke listener: " + method, e.getCause());
                    } catch (Throwable throwable) {
                        throw new IllegalStateException("Failed to invoke listener: " + method, throwable);
                    }
                }
            };
        }

        /**
         * Adapter over the annotated member; getInitialValue defaults to null and resetValue to
         * doing nothing, and each implementation overrides what it needs.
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
            // Captured before any update runs, so the resetter later receives the member's value
            // as it was at injection.
            final Object initialValue = setter.getInitialValue(instance);

            // The key is name() when it is not blank, otherwise value(); e.g. an empty name and
            // value "server.port" give the key "server.port".
            final String name = !StringUtils.isBlank(property.name()) ? property.name() : property.value();
            moduleRegistry.register(
                    ConfigHandler.class,
                    ConfigHandler.builder()
                            .name(name)
                            .type(setter.getType())
                            .sys(property.sys())
                            .env(property.env())
                            .defaultValue(property.defaultValue())
                            .initialValue(initialValue)
                            .updater(
                                    new Runnable() {
                                        // The updater is a separate object whose injector field
                                        // must be filled by Guice member injection before run is
                                        // called; otherwise checkNotNull fails with "Injector not
                                        // set up".
                                        @Inject
                                        private Injector injector;

                                        @Override
                                        public void run() {
                                            Preconditions.checkNotNull(injector, "Injector not set up");
                                            Config config = injector.getInstance(Config.class);
                                            // Sources are tried in a fixed order and the first hit
                                            // wins: a Config entry under the key, then the system
                                            // property named by sys(), then the environment
                                            // variable named by env(), then defaultValue. Once
                                            // Config contains the key, the method returns even if
                                            // get yields an empty Optional, leaving the member
                                            // unchanged.
                                            if (!StringUtils.isEmpty(name) &&
                                                    injector.getInstance(Config.class).contains(name)) {
                                                Optional<?> opt = config.get(name, setter.getType());
                                                if (opt.isPresent()) {
                                                    setter.updateValue(instance, opt.get());
                                                }
                                                return;
                                            }
                                            // Raw strings from these later sources go through
                                            // setFieldValue; e.g. with no Config entry, system
                                            // property "app.port" set to "8080" and an int member,
                                            // the string is decoded to int and written, and env
                                            // and default are not consulted.
                                            if (!StringUtils.isEmpty(property.sys())) {
                                                String sysValue = System.getProperty(property.sys());
                                                if (null != sysValue) {
                                                    setFieldValue(instance, sysValue, "system");
                                                    return;
                                                }
                                            }
                                            if (!StringUtils.isEmpty(property.env())) {
                                                String envValue = System.getenv(property.env());
                                                if (null != envValue) {
                                                    setFieldValue(instance, envValue, "env");
                                                    return;
                                                }
                                            }
                                            // An empty defaultValue means no fallback, so the
                                            // member keeps whatever value it already has.
                                            if (!StringUtils.isEmpty(property.defaultValue())) {
                                                setFieldValue(instance, property.defaultValue(), "default");
                                            }
                                        }
                                    }
                            )
                            .resetter(() -> {
                                try {
                                    // Hands back the value captured at injection; any failure is
                                    // wrapped with the member name and the instance.
                                    setter.resetValue(instance, initialValue);
                                } catch (Throwable throwable) {
                                    throw new IllegalStateException("Failed to reset " + setter.getName() + " in " + instance, throwable);
                                }
                            })
                            .build()
            );
        }

        /**
         * Shared by the string sources: decodes to the setter's type and wraps any decode or write
         * failure with the member name, the raw string and a source label such as "env".
         */
        private void setFieldValue(T instance, String strValue, String from) {
            try {
                setter.updateValue(instance, Yaml.decodeValue(strValue, setter.getType()));
            } catch (Throwable throwable) {
                throw new IllegalStateException("Failed to set value: " + setter.getName() + " = " + strValue + " (" + from + ") in " + instance, throwable);
            }
        }
    }
}

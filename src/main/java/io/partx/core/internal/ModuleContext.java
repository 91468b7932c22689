/*
 * Builds the Guice injectors for an application, collects the handlers their annotation scanning
 * registers, and dispatches events to the registered event handlers. Construction runs in a fixed
 * order: a root injector from the root modules plus the annotation and route modules sharing one
 * registry, a child injector from the application modules, member injection of plain objects,
 * eager creation of configured classes, and last, member injection of every registered handler so
 * its @Inject methods run. Registry calls are delegated to that inner registry, and notify selects
 * and orders event handlers by address, type, expected cause and order.
 */
package io.partx.core.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import io.partx.core.Event;
import io.partx.core.vertx.RouteModule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 绑定的上下文
 */
public class ModuleContext implements ModuleRegistry {
    private static final Logger log = LoggerFactory.getLogger(ModuleContext.class);

    @JsonIgnore
    private final Injector injector;
    /**
     * Created here and handed to KernalModule and RouteModule, so every handler they register
     * lands in this single registry.
     */
    private final ModuleRegistry registry = ModuleRegistry.create();
    /**
     * Eagerly created instances of the configured classes, keyed by exact class; getInstance
     * checks it before asking the injector.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();

    public ModuleContext(List<Module> rootModules, List<Module> externModules, List<Class<?>> configuredClass, List<Object> pojoList) {
        // 由根容器初始化
        Injector rootInjector = Guice.createInjector(
                ImmutableList.<Module>builder()
                        .addAll(rootModules)
                        .add(new KernalModule(registry))
                        .add(new RouteModule(registry))
                        .build()
        );
        // Modules are member-injected by the root injector first, so @Inject members on a module
        // are filled from root bindings before the child injector installs it.
        externModules.forEach(rootInjector::injectMembers);
        // 所有模块由当前容器初始化
        this.injector = rootInjector.createChildInjector(externModules);

        // Plain objects get their @Inject members filled by the child injector, which sees both
        // application and root bindings.
        pojoList.forEach(injector::injectMembers);
        // 所有模块发布类进行初始化
        configuredClass.forEach(clazz -> instances.put(clazz, injector.getInstance(clazz)));
        // 进行所有的内部内成员注入
        ImmutableList.copyOf(registry.getAll().entries()).forEach(entry -> {
            // Iterates a snapshot of the entries, because injecting a handler can register further
            // entries into the same multimap; entries added this way are not injected by this
            // loop. Injecting each handler is what runs its @Inject methods, e.g.
            // MetricHandler.register.
            injector.injectMembers(entry.getValue());
        });
        // The first count covers every registered entry of every kind, not only modules.
        log.info("Registered {} modules: {} metrics, {} configs",
                registry.getAll().size(),
                registry.get(MetricHandler.class).size(),
                registry.get(ConfigHandler.class).size()
        );
    }

    /**
     * Configured classes return their cached instance; any other type, including a subtype or
     * supertype of a configured class, is resolved by the child injector, whose scope decides
     * whether a new object is made per call.
     */
    public <T> T getInstance(Class<T> type) {
        T obj = (T) instances.get(type);
        if (null == obj) {
            return injector.getInstance(type);
        }
        return obj;
    }

    /**
     * Accumulates inputs; modules() feeds the child injector and root() the root injector, and
     * repeated calls append rather than replace.
     */
    public static class Builder {
        private List<Module> appModules = new ArrayList<>();
        private List<Module> rootModules = new ArrayList<>();
        private List<Class<?>> classList = new ArrayList<>();
        private List<Object> instanceList = new ArrayList<>();

        public Builder modules(List<Module> modules) {
            appModules.addAll(modules);
            return this;
        }

        public Builder root(List<Module> modules) {
            rootModules.addAll(modules);
            return this;
        }

        public Builder classes(List<Class<?>> classes) {
            classList.addAll(classes);
            return this;
        }

        public Builder objects(List<Object> instances) {
            instanceList.addAll(instances);
            return this;
        }

        public ModuleContext build() {
            return new ModuleContext(rootModules, appModules, classList, instanceList);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T> void register(Class<T> type, T instance) {
        registry.register(type, instance);
    }

    public <T> List<T> get(Class<T> type) {
        return registry.get(type);
    }

    public Multimap<Class<?>, Object> getAll() {
        return registry.getAll();
    }

    public List<EventHandler> getEventHandlers() {
        return get(EventHandler.class);
    }

    public List<MetricHandler> getMetricHandlers() {
        return get(MetricHandler.class);
    }

    public List<ConfigHandler> getConfigHandlers() {
        return get(ConfigHandler.class);
    }

    /**
     * Runs matching handlers synchronously in order; with FailFast delivery the first failure
     * aborts, otherwise every matching handler runs and failures are reported together at the end.
     */
    public void notify(Event event) {
        Preconditions.checkArgument(!event.isExpired(), "Event already expired: " + event);
        int errorCount = 0, notifiedCount = 0;
        // Handlers are sorted by order ascending, or descending for reversed events; the sort is
        // stable, so equal orders keep registration order.
        List<EventHandler> sortedListeners = Ordering.from(
                event.isReversed()
                        ? Comparator.comparingInt(EventHandler::getOrder).reversed()
                        : Comparator.comparingInt(EventHandler::getOrder)
        ).sortedCopy(getEventHandlers());

        for (EventHandler listener : sortedListeners) {
            // 指定地址但不符合，则直接忽略
            if (event.getAddress() != null && event.getAddress() != listener.getInstance()) {
                continue;
            }
            // An empty type set matches every event type.
            if (!listener.getType().isEmpty() && !listener.getType().contains(event.getType())) {
                // 指定了事件类型但不符合，则直接忽略
                continue;
            }

            if (listener.getExpect().isEmpty()) {
                // 接收所有异常，则接收该异常
                ++notifiedCount;
                try {
                    // A call that throws still counts as notified, since the counter is
                    // incremented before the call.
                    listener.getListener().onEvent(event);
                } catch (Throwable throwable) {
                    log.error("Failed to notify {}: {}", listener, event, throwable);
                    if (event.getDelivery() == Event.Delivery.FailFast) {
                        // 快速返回，中断循环
                        throw new IllegalStateException(throwable);
                    }
                    ++errorCount;
                }
            } else {
                // 只有当成功失败的降级处理兜住时才处理
                for (Class<?> expect : listener.getExpect()) {
                    // A listener with several expect classes is called at most once, on the first
                    // class its cause is an instance of; a null cause matches nothing, so such
                    // listeners skip events without a cause.
                    if (null != event.getCause() &&
                            expect.isAssignableFrom(event.getCause().getClass())) {
                        try {
                            ++notifiedCount;
                            listener.getListener().onEvent(event);
                            break;
                        } catch (Throwable throwable) {
                            if (event.getDelivery() == Event.Delivery.FailFast) {
                                // 快速返回，中断循环
                                throw new IllegalStateException(throwable);
                            }
                            // 只通知一次失败
                            log.error("Failed to notify {}: {}", listener, event, throwable);
                            ++errorCount;
                            break;
                        }
                    }
                }
            }
        }

        // Example: three handlers called with non-FailFast delivery, one throwing, gives "Got 1
        // exceptions to notify event for 3 times", after the other two have still run.
        if (errorCount > 0) {
            throw new IllegalArgumentException(
                    "Got " + errorCount + " exceptions to notify event for " + notifiedCount + " times: " + event);
        }
        // Finding no matching handler is only a warning, not an error.
        if (notifiedCount == 0) {
            log.warn("Event not handled: " + event);
        }
    }

    public Injector getInjector() {
        return injector;
    }

    public ModuleRegistry getRegistry() {
        return registry;
    }
}

/*
 * Builds and holds the application's Guice injectors and the handler registry they fill. Root
 * modules and the two kernel modules share one registry and form the root injector; application
 * modules form a child of it. Creating the configured classes and injecting the given objects
 * triggers annotation scanning, which registers handlers. Each registered entry then gets its
 * members injected. After construction, notify dispatches events to the registered EventHandlers.
 */
package io.partx.core.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import io.partx.core.Event;
import io.partx.core.ModuleRegistry;
import io.partx.core.vertx.RouteModule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleContext implements ModuleRegistry {
    private static final Logger log = LoggerFactory.getLogger(ModuleContext.class);
    private final Injector injector;
    /**
     * Shared with KernalModule and RouteModule, so handlers they register during injection land
     * here.
     */
    private final ModuleRegistry registry = ModuleRegistry.create();
    /**
     * Caches the eagerly created configured classes, so getInstance returns the same object even
     * for unscoped bindings.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();

    public ModuleContext(
            List<Module> rootModules,
            List<Module> externModules,
            List<Class<?>> configuredClass,
            List<Object> pojoList) {
        Injector rootInjector = Guice.createInjector(
                ImmutableList.<Module>builder()
                        .addAll(rootModules)
                        .add(new KernalModule(registry))
                        .add(new RouteModule(registry))
                        .build()
        );
        // external modules is outside others and use root-based Injector
        externModules.forEach(rootInjector::injectMembers);
        this.injector = rootInjector.createChildInjector(externModules);
        pojoList.forEach(injector::injectMembers);
        // Eager creation is what fires the type listeners and fills the registry with this class's
        // handlers.
        configuredClass.forEach(clazz -> instances.put(clazz, injector.getInstance(clazz)));

        // prepare for EventHandler/MetricHandler/ConfigHandler
        ImmutableList.copyOf(registry.getAll().entries())
                .forEach(entry -> injector.injectMembers(entry.getValue()));
        // The count covers entries of every handler type together.
        log.info("Loaded {} facets", registry.getAll().size());
    }

    @SuppressWarnings("unchecked")
    public <T> T getInstance(Class<T> type) {
        T obj = (T) instances.get(type);
        if (obj == null) {
            return injector.getInstance(type);
        }
        return obj;
    }

    public static ModuleContext.Builder builder() {
        return new ModuleContext.Builder();
    }

    @Override
    public <T> void register(Class<T> type, T instance) {
        registry.register(type, instance);
    }

    @Override
    public <T> List<T> get(Class<T> type) {
        return registry.get(type);
    }

    @Override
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
     * Handlers run in ascending order, or descending for reversed events. sortedCopy is stable, so
     * equal orders keep registration order. Failures are counted and reported together at the end,
     * except under FailFast, which rethrows at once.
     */
    public void notify(Event event) {
        Preconditions.checkArgument(!event.isExpired(), "Event already expired: " + event);
        int errorCount = 0;
        int notifiedCount = 0;
        List<EventHandler> sortedListeners = Ordering.from(event.isReversed()
                ? Comparator.comparingInt(EventHandler::getOrder).reversed()
                : Comparator.comparingInt(EventHandler::getOrder)
        )
                .sortedCopy(getEventHandlers());
        for (EventHandler listener : sortedListeners) {
            // only listeners matching the event's address and type
            if ((event.getAddress() == null || event.getAddress() == listener.getInstance()) &&
                    (listener.getType().isEmpty() || listener.getType().contains(event.getType()))) {
                if (listener.getExpect().isEmpty()) {
                    notifiedCount ++;
                    try {
                        listener.getListener().onEvent(event);
                    } catch (Throwable throwable) {
                        log.error("Failed to notify {}: {}", listener, event, throwable);
                        // FailFast stops delivery at the first failure; other delivery modes log
                        // the failure, count it and go on to the next handler.
                        if (event.getDelivery() == Event.Delivery.FailFast) {
                            throw new IllegalStateException(throwable);
                        }
                        errorCount ++;
                    }
                } else {
                    // A handler with expect is called at most once, when the event has a cause
                    // that is an instance of any listed class. The break prevents a second call
                    // when several classes match. Events without a cause skip such handlers.
                    for (Class<?> expect : listener.getExpect()) {
                        if (event.getCause() != null && expect.isAssignableFrom(event.getCause().getClass())) {
                            try {
                                notifiedCount ++;
                                listener.getListener().onEvent(event);
                            } catch (Throwable throwable) {
                                if (event.getDelivery() == Event.Delivery.FailFast) {
                                    throw new IllegalStateException(throwable);
                                }
                                log.error("Failed to notify {}: {}", listener, event, throwable);
                                errorCount ++;
                            }
                            break;
                        }
                    }
                }
            }
        }
        // For example, three handlers called with one failure gives "Got 1 exceptions to notify
        // event for 3 times".
        if (errorCount > 0) {
            throw new IllegalArgumentException("Got " + errorCount + " exceptions to notify event for " + notifiedCount + " times: " + event);
        }
        // An event no handler accepted is only logged, not treated as an error.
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

    /**
     * modules() feed the child injector and root() the root injector; classes() are created
     * eagerly and objects() only get members injected.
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
}

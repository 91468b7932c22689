/*
 * Routes events to a ModuleContext, runs tasks through the injector's Workers, and reruns config
 * handlers' updaters on config changes. init must be called first, because notify, get, run and
 * start all go through the module it stores. start registers a JVM shutdown hook that sends
 * Shutdown, then sends Start as a task on the workers.
 */
package io.partx.core.impl;

import com.google.inject.Injector;

import io.partx.core.Config;
import io.partx.core.Context;
import io.partx.core.Event;
import io.partx.core.Metadata;
import io.partx.core.Workers;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextImpl implements Context {

    private static final Logger log = LoggerFactory.getLogger(ContextImpl.class);
    private final Config config;
    private ModuleContext module;
    private Metadata metadata;

    public ContextImpl(Metadata metadata, Config config) {
        this.metadata = metadata;
        this.config = config;
    }

    public void init(ModuleContext moduleContext) {
        // On every config change, each config handler's updater reruns, even when the logged
        // equality shows nothing changed.
        config().listen(change -> {
            log.debug("Config changed: {} {} -> {}",
                    Objects.equals(change.getPreviousConfiguration(), change.getNewConfiguration()),
                    change.getPreviousConfiguration(),
                    change.getNewConfiguration());
            moduleContext.getConfigHandlers().forEach(handler -> {
                handler.getUpdater().run();
            });
        });
        // Metric handlers are registered with the injector before the module is stored and before
        // Initialize is sent.
        moduleContext.getMetricHandlers().forEach(metricHandler -> {
            metricHandler.register(moduleContext.getInjector());
        });
        // Must come before the notify below, since notify delegates to module and would otherwise
        // hit a null field.
        this.module = moduleContext;
        this.notify(Event.Initialize);
    }

    public Injector injector() {
        return module.getInjector();
    }

    public Config config() {
        return config;
    }

    @Override
    public void notify(Event event) {
        module.notify(event);
    }

    @Override
    public void start() {
        // The hook sends Shutdown on its own thread, so the JVM halts only after the listeners ran.
        Thread shutdownHook = new Thread(this::stop);
        shutdownHook.setName("App-" + metadata.getName() + "-ShutdownHook");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        // Start is sent as a non-blocking worker task, so start returns before listeners run; the
        // returned future is not awaited.
        run(() -> {
            this.notify(Event.Start);
            log.info("Context started in {} ms", metadata.getLiveTimeMs());
            return null;
        });
    }

    @Override
    public Metadata metadata() {
        return metadata;
    }

    @Override
    public <T> T get(Class<T> type) {
        return module.getInstance(type);
    }

    @Override
    public <T> CompletableFuture<T> run(Callable<T> runnable, boolean blocking) {
        // Workers is looked up from the injector on every call.
        return injector().getInstance(Workers.class).execute(runnable, blocking);
    }

    public ModuleContext getModule() {
        return module;
    }
}

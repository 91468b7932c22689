package io.partx.core.internal;

import com.google.inject.Injector;

import io.partx.core.Config;
import io.partx.core.Event;
import io.partx.core.Metadata;
import io.partx.core.Particle;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A particle
 *
 */
public class ParticleImpl implements Particle {

    private static final Logger log = LoggerFactory.getLogger(ParticleImpl.class);

    private final Config config;

    /**
     * Module related runtime injector
     */
    private ModuleContext module;

    /**
     * Particle metadata
     */
    private Metadata metadata;


    /**
     * The module context stays null until init(), so injector(), notify(), get() and run() fail if
     * called before it.
     */
    public ParticleImpl(Metadata metadata, Config config) {
        this.metadata = metadata;
        this.config = config;
    }

    /**
     * Initialize config change listener and all registered config handle
     */
    public void init(ModuleContext moduleContext) {
        // On config change, run every registered config handler's updater
        config().listen(change -> {
            if (!Objects.equals(change.getPreviousConfiguration(), change.getNewConfiguration())) {
                log.debug("Config changed: {} -> {}", change.getPreviousConfiguration(), change.getNewConfiguration());
            }
            // Every handler's updater runs on each change event, even when the old and new
            // configuration are equal; only the log line is skipped.
            moduleContext.getConfigHandlers().forEach(handler -> handler.getUpdater().run());
        });
        // The field must be set before notify() below, which reads it; the listener uses the
        // parameter, not this field.
        this.module = moduleContext;
        this.notify(Event.Initialize);
    }

    /**
     * Get module injector
     *
     * @return injector instance
     * @see com.google.inject.Injector
     */
    public Injector injector() {
        return module.getInjector();
    }


    /**
     * Get config manager to put/get application config values
     *
     * @return config manager instance
     * @see Config
     */
    public Config config() {
        return config;
    }

    /**
     * Notify event to application
     *
     * @param event event type
     * @see Event
     */
    @Override
    public void notify(Event event) {

        module.notify(event);
    }

    /**
     * Start application
     */
    @Override
    public void start() {
        // The hook calls stop() on its own thread, so the JVM halts only after the Shutdown
        // listeners ran.
        Thread shutdownHook = new Thread(this::stop);
        shutdownHook.setName("App-" + metadata.getName() + "-ShutdownHook");
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        // The Start event is dispatched through the worker pool; start() returns without waiting
        // for it.
        run(() -> {
            notify(Event.Start);
            log.info("Context started in {} ms", metadata.getLiveTimeMs());
            return null;
        });
    }

    @Override
    public Metadata metadata() {
        return metadata;
    }

    /**
     * Get managed instance by type
     *
     * @param type managed type
     * @return instance
     */
    @Override
    public <T> T get(Class<T> type) {
        return module.getInstance(type);
    }

    /**
     * Run task in worker thread pool
     *
     * @param asyncTask task
     * @param blocking  support block
     * @return Future for runnable
     */
    @Override
    public <T> CompletableFuture<T> run(Callable<T> asyncTask, boolean blocking) {
        // Workers is looked up on every call, so the module must bind it before any task is run.
        return injector().getInstance(Workers.class).execute(asyncTask, blocking);
    }


    public ModuleContext getModule() {
        return module;
    }
}

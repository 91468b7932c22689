/*
 * Checks the older annotations @Config, @Metric and @Listen by building a ContextImpl by hand. A
 * Guice module binds the context, config, workers and metric registry, and ModuleContext lists Old
 * as the only class. One test wires and starts this setup in this JVM; the other starts it in a
 * child JVM through main and stops it with a signal. Static fields link Old to the tests, since
 * Old instances are made by the injector.
 */
package io.partx.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;

import io.partx.core.Context;
import io.partx.core.Event;
import io.partx.core.Metadata;
import io.partx.core.TestApps;
import io.partx.core.Workers;
import io.partx.core.annotation.Config;
import io.partx.core.annotation.Listen;
import io.partx.core.annotation.Metric;
import io.vertx.config.ConfigChange;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ContextImplTest {

    /**
     * Static because Old is built by the injector and cannot be handed the future; it completes on
     * the first Start event.
     */
    static final CompletableFuture<Event> started = new CompletableFuture<>();
    /**
     * Null in the test JVM, so the shutdown listener writes nothing there; main sets it in the
     * child JVM.
     */
    static Path stopped;

    public static class Old {
        @Config(value = "name", defaultValue = "dflt")
        String name;

        /**
         * The test expects this very instance in the registry under exactly this name.
         */
        @Metric("old.counter")
        Counter counter = new Counter();

        @Listen(Event.Type.Start)
        public void start(Event event) {
            started.complete(event);
        }

        @Listen(Event.Type.Shutdown)
        public void stopping() throws Exception {
            if (stopped != null) {
                Thread.sleep(500);
                Files.writeString(stopped, "stopped");
            }
        }
    }

    /**
     * Runs each callable on the common fork-join pool whatever the blocking flag says; checked
     * exceptions are wrapped so the future completes exceptionally.
     */
    static class TestWorkers implements Workers {
        @Override
        public <T> CompletableFuture<T> execute(Callable<T> runnable, boolean blocking) {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return runnable.call();
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
        }
    }

    static ContextImpl context(MetricRegistry registry, ConfigImpl config) {
        ContextImpl context = new ContextImpl(Metadata.builder().name("older").build(), config);
        ModuleContext module = ModuleContext.builder().root(List.of(new AbstractModule() {
            @Override
            protected void configure() {
                bind(Context.class).toInstance(context);
                bind(io.partx.core.Config.class).toInstance(config);
                bind(Workers.class).toInstance(new TestWorkers());
                bind(MetricRegistry.class).toInstance(registry);
            }
        })).classes(List.of(Old.class)).build();
        // Wires the classes without starting them; callers call start afterwards, and the wiring
        // test applies a config change in between.
        context.init(module);
        return context;
    }

    /**
     * Started by {@link #signalStopsTheOlderContextAfterItsListeners()} in a JVM of its own.
     */
    public static void main(String[] args) {
        stopped = Path.of(args[0]);
        // Prints started only after start returns, which is what stopWithSignal waits for before
        // sending the signal.
        context(new MetricRegistry(), new ConfigImpl()).start();
        System.out.println("started");
    }

    @Test
    void olderContextWiresListenConfigAndMetric() throws Exception {
        MetricRegistry registry = new MetricRegistry();
        ConfigImpl config = new ConfigImpl();
        ContextImpl context = context(registry, config);
        // The change is applied before start, and the field is expected to end up with fromconfig
        // instead of the default dflt.
        config.handle(new ConfigChange().setNewConfiguration(new JsonObject().put("name", "fromconfig")));
        context.start();

        Old old = context.get(Old.class);
        assertEquals(Event.Type.Start, started.get(10, TimeUnit.SECONDS).getType());
        assertEquals("fromconfig", old.name);
        // The field's own counter instance is registered, not one made by the context.
        assertSame(old.counter, registry.getMetrics().get("old.counter"));
    }

    @Test
    void signalStopsTheOlderContextAfterItsListeners() throws Exception {
        assertEquals("stopped", TestApps.stopWithSignal(ContextImplTest.class));
    }
}

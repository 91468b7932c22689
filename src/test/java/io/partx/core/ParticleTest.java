/*
 * Starts one shared Particle before all tests, with values set in code, bindings, a VertxBundle, a
 * Guice module and the ready instance. The tests then drive it with events, failures, tasks and
 * injection checks. Listener methods append to the static calls list, which is cleared before each
 * test so each assertion sees only its own calls. The particle stays up across tests and is
 * stopped only by the test with the highest order. A child JVM runs main to check that a signal
 * waits for shutdown listeners.
 */
package io.partx.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import io.partx.core.annotation.Listener;
import io.partx.core.annotation.Property;
import io.partx.core.vertx.VertxBundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ParticleTest {

    /**
     * A concurrent list, since listeners may add to it from threads other than the test thread.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Registered as an instance, so the test reads the property and the start event from this same
     * object.
     */
    static final Ready ready = new Ready();
    static Particle particle;

    public static class Listeners {
        /**
         * Construct listeners run by ascending order, so withEvent (1) comes before noArgument
         * (2); a listener method may take the Event or nothing.
         */
        @Listener(value = Event.Type.Construct, order = 2)
        public void noArgument() {
            calls.add("none");
        }

        @Listener(value = Event.Type.Construct, order = 1)
        public void withEvent(Event event) {
            calls.add("event " + event.getType());
        }

        /**
         * Failure listeners only receive causes of their expected type: an
         * IllegalArgumentException reaches withCause and not otherCause.
         */
        @Listener(value = Event.Type.Failure, expect = IllegalArgumentException.class)
        public void withCause(Throwable cause) {
            calls.add("cause " + cause.getMessage());
        }

        @Listener(value = Event.Type.Failure, expect = IllegalStateException.class)
        public void otherCause(Throwable cause) {
            calls.add("other " + cause.getMessage());
        }

        /**
         * Shutdown events are reversed, so high (2) runs before low (1).
         */
        @Listener(value = Event.Type.Shutdown, order = 1)
        public void low() {
            calls.add("low");
        }

        @Listener(value = Event.Type.Shutdown, order = 2)
        public void high() {
            calls.add("high");
        }
    }

    /**
     * A class-level listener must implement EventListener and gets onEvent for its type.
     */
    @Listener(Event.Type.Construct)
    public static class Whole implements EventListener {
        @Override
        public void onEvent(Event event) {
            calls.add("whole");
        }
    }

    /**
     * The first listener throws, so the two delivery modes can be compared: FailFast stops before
     * after runs, while the default mode runs it and reports the failure.
     */
    public static class Failing {
        @Listener(value = Event.Type.Construct, order = 1)
        public void fails() {
            throw new IllegalStateException("fails");
        }

        @Listener(value = Event.Type.Construct, order = 2)
        public void after() {
            calls.add("after");
        }
    }

    /**
     * A class-level annotation on a class without EventListener; running this class must be
     * refused.
     */
    @Listener(Event.Type.Construct)
    public static class NotAListener {
    }

    public static class Service {
    }

    public static class Bindings {
        /**
         * Set by the constructor, so the test can check that get returns the very instance the
         * injector built.
         */
        static Bindings created;

        @Inject
        Service service;
        /**
         * The test expects this field, service and get(Service.class) to hold one and the same
         * instance.
         */
        @Inject
        Service sameService;
        @Inject
        @Named("greeting")
        String greeting;
        /**
         * Comes from the constant bound in the extra Guice module.
         */
        @Inject
        @Named("fromModule")
        int fromModule;

        public Bindings() {
            created = this;
        }
    }

    public static class Ready {
        final CompletableFuture<Event> started = new CompletableFuture<>();

        /**
         * Filled from the ready.value set in code before run.
         */
        @Property("ready.value")
        String value;

        @Listener(Event.Type.Start)
        public void start(Event event) {
            started.complete(event);
        }
    }

    public static class Stopping {
        static Path file;

        @Listener(Event.Type.Shutdown)
        public void stopping() throws Exception {
            // The pause makes the signal test fail if the child JVM exits before this listener
            // finishes writing.
            Thread.sleep(500);
            Files.writeString(file, "stopped");
        }
    }

    /**
     * Started by {@link #signalStopsTheApplicationAfterItsShutdownListeners()} in a JVM of its own.
     */
    public static void main(String[] args) {
        // Runs in a child JVM: args[0] is the file to write, and printing started tells
        // stopWithSignal that run has returned, so it may send the signal.
        Stopping.file = Path.of(args[0]);
        Partx.name("signalled").use(new VertxBundle()).run(Stopping.class);
        System.out.println("started");
    }

    @BeforeAll
    static void start() {
        // vertx.worker.name sets the thread-name prefix the worker assertion looks for; the run
        // classes cover method listeners, a class listener, a failing listener and injection.
        particle = Partx.name("particle")
                .set("vertx.worker.name", "test-workers")
                .set("ready.value", "configured")
                .use(Service.class, Service::new)
                .use("greeting", String.class, () -> "hello")
                .use(new VertxBundle(), new AbstractModule() {
                    @Override
                    protected void configure() {
                        bindConstant().annotatedWith(Names.named("fromModule")).to(7);
                    }
                })
                .use(ready)
                .run(Listeners.class, Whole.class, Failing.class, Bindings.class);
    }

    @BeforeEach
    void clear() {
        // Listeners fire during startup and in other tests, so each test starts from an empty
        // list.
        calls.clear();
    }

    @Test
    void listenersRunInOrderForTheirTypeAndAddress() {
        // The address limits delivery to that instance's listeners, so Whole and Failing stay
        // silent.
        particle.notify(Event.Construct.copy().setAddress(particle.get(Listeners.class)));
        assertEquals(List.of("event Construct", "none"), calls);

        calls.clear();
        particle.notify(Event.Construct.copy().setAddress(particle.get(Whole.class)));
        assertEquals(List.of("whole"), calls);

        calls.clear();
        assertTrue(Event.Shutdown.copy().isReversed());
        particle.notify(Event.Shutdown.copy().setAddress(particle.get(Listeners.class)));
        assertEquals(List.of("high", "low"), calls);

        // An expired event is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> particle.notify(Event.Construct.copy().setExpired(true)));
    }

    @Test
    void failureReachesOnlyListenersExpectingTheCause() {
        particle.fail(new IllegalArgumentException("bad"));
        assertEquals(List.of("cause bad"), calls);
    }

    @Test
    void deliveryFailFastStopsAtTheFirstFailure() {
        Event event = Event.Construct.copy().setAddress(particle.get(Failing.class));
        // FailFast stops at fails (order 1), so after never runs.
        assertThrows(IllegalStateException.class, () -> particle.notify(event.copy().setDelivery(Event.Delivery.FailFast)));
        assertEquals(List.of(), calls);

        IllegalArgumentException all = assertThrows(IllegalArgumentException.class, () -> particle.notify(event));
        // The default delivery runs both listeners, counts the one failure and throws afterwards.
        assertTrue(all.getMessage().startsWith("Got 1 exceptions to notify event for 2 times"), all.getMessage());
        assertEquals(List.of("after"), calls);
    }

    @Test
    void classLevelListenerNeedsAnEventListener() {
        // Refused at run, before any particle is returned.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> Partx.name("refused").run(NotAListener.class));
        assertTrue(refused.getMessage().contains("@Listen can only use with class implement"), refused.getMessage());
    }

    @Test
    void bindingsOfPartx() throws Exception {
        Bindings bindings = particle.get(Bindings.class);
        assertSame(Bindings.created, bindings);
        assertSame(bindings.service, bindings.sameService);
        assertSame(bindings.service, particle.get(Service.class));
        assertEquals("hello", bindings.greeting);
        assertEquals(7, bindings.fromModule);
        assertEquals("configured", ready.value);
        // The start event may arrive after run returns, so the test waits up to ten seconds for
        // it.
        assertEquals(Event.Type.Start, ready.started.get(10, TimeUnit.SECONDS).getType());
    }

    @Test
    void runsTasksOnTheEventLoopOrTheWorkers() throws Exception {
        // Without the blocking flag the task runs on a Vert.x event loop thread; with true it runs
        // on the named workers, and a thrown exception fails the returned future.
        assertTrue(particle.run(() -> Thread.currentThread().getName()).get(10, TimeUnit.SECONDS).startsWith("vert.x-eventloop"));
        assertTrue(particle.run(() -> Thread.currentThread().getName(), true).get(10, TimeUnit.SECONDS).startsWith("test-workers"));
        ExecutionException failed = assertThrows(ExecutionException.class, () -> particle.run(() -> {
            throw new IllegalStateException("task failed");
        }, true).get(10, TimeUnit.SECONDS));
        assertEquals("task failed", failed.getCause().getMessage());
    }

    @Test
    void signalStopsTheApplicationAfterItsShutdownListeners() throws Exception {
        // Runs main in another JVM and expects the file that the slow shutdown listener writes.
        assertEquals("stopped", TestApps.stopWithSignal(ParticleTest.class));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopRunsShutdownListenersHighestOrderFirst() {
        // Only Listeners has shutdown methods that record calls in this particle, so calls holds
        // just its two entries, highest order first.
        particle.stop();
        assertEquals(List.of("high", "low"), calls);
    }
}

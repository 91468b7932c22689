/*
 * Starts one app with metrics enabled on a free port and checks a user route, the admin version,
 * modules, configs and metrics endpoints, and 404 handling, all through real HTTP calls. Greeter
 * supplies the route, a counter registered as a metric, and a Start listener that completes a
 * shared future. The app starts once before the test and stops once after it.
 */
package io.partx.core.vertx;

import static io.partx.core.TestApps.app;
import static io.partx.core.TestApps.awaitUp;
import static io.partx.core.TestApps.freePort;
import static io.partx.core.TestApps.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.Counter;

import io.partx.core.Event;
import io.partx.core.Particle;
import io.partx.core.annotation.Listener;
import io.partx.core.annotation.Metric;
import io.partx.core.annotation.Route;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpServiceTest {

    static final int port = freePort();
    static final CompletableFuture<Event> started = new CompletableFuture<>();
    static Particle particle;

    public static class Greeter {
        @Metric("test.greetings")
        public final Counter greetings = new Counter();

        @Route("/greet")
        public JsonObject greet() {
            greetings.inc();
            return new JsonObject().put("greeting", "hi");
        }

        @Listener(Event.Type.Start)
        public void start(Event event) {
            started.complete(event);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        VertxBundle vertx = new VertxBundle();
        vertx.metricsOptions().setEnabled(true);
        particle = app("http-test", port).use(vertx, new VertxWebBundle())
                .run(HttpService.class, Greeter.class);
        awaitUp(port);
    }

    @AfterAll
    static void stop() {
        particle.stop();
    }

    @Test
    void servesRoutesAndAdminEndpoints() throws Exception {
        // The Start listener must have fired within ten seconds, which shows that Listener methods
        // receive the event.
        assertEquals(Event.Type.Start, started.get(10, TimeUnit.SECONDS).getType());
        assertEquals("{\"greeting\":\"hi\"}", get(port, "/greet").body());
        assertEquals("http-test", new JsonObject(get(port, "/admin/version").body()).getString("name"));

        JsonObject modules = new JsonObject(get(port, "/admin/modules").body());
        assertTrue(modules.getJsonArray("metricHandlers").encode().contains("{\"name\":\"test.greetings\"}"));
        // Only a lower bound is checked, so adding listeners elsewhere does not break this
        // assertion.
        assertTrue(modules.getJsonArray("eventHandlers").size() >= 5);
        assertTrue(modules.getJsonArray("configHandlers").encode().contains("\"name\":\"http.server.port\""));

        JsonObject configs = new JsonObject(get(port, "/admin/configs").body());
        // Configs come back as JSON nested on the dots of each key, so http.server.port is read as
        // http, then server, then port. The same segments used as a path fetch a single value, and
        // an unknown key gives 404.
        assertEquals(port, configs.getJsonObject("http").getJsonObject("server").getInteger("port"));
        assertEquals(String.valueOf(port), get(port, "/admin/configs/http/server/port").body());
        assertEquals(404, get(port, "/admin/configs/http/server/missing").statusCode());

        assertEquals(404, get(port, "/missing").statusCode());
        String metrics = get(port, "/admin/metrics").body();
        // Dots in metric names become underscores, so test.greetings appears as test_greetings, at
        // 1.0 after the single /greet call above.
        assertTrue(metrics.contains("\ntest_greetings 1.0\n"), metrics);
        assertTrue(metrics.contains("\nhttp_service_up 1.0\n"), metrics);
        assertTrue(metrics.contains("\npartx_http_servers_127_0_0_1:" + port + "_get_requests_count "), metrics);
        assertTrue(metrics.contains("\nhttp_error_count{ip=\"127.0.0.1\",port=\"" + port + "\",} 0.0\n"), metrics);
        assertTrue(metrics.contains("\nhttp_request_stats{path=\"/missing\",method=\"GET\",status="), metrics);
    }
}

/*
 * main names the service example, hands example.yaml to the Vert.x bundle, and runs the HTTP
 * service, static files and this class together. Each GET /hello increments a counter and answers
 * with the configured greeting. A Start listener logs the greeting once the app is up.
 */
package io.partx.example;

import com.codahale.metrics.Counter;

import io.partx.core.Event;
import io.partx.core.Partx;
import io.partx.core.annotation.Listener;
import io.partx.core.annotation.Metric;
import io.partx.core.annotation.Property;
import io.partx.core.annotation.Route;
import io.partx.core.vertx.HttpService;
import io.partx.core.vertx.StaticService;
import io.partx.core.vertx.VertxBundle;
import io.partx.core.vertx.VertxWebBundle;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small service: GET /hello answers the greeting of example.yaml and counts the answers.
 */
public class ExampleApp {

    private static final Logger log = LoggerFactory.getLogger(ExampleApp.class);

    /**
     * Filled from example.greeting in the config, falling back to hello when the key is missing.
     */
    @Property(value = "example.greeting", defaultValue = "hello")
    private String greeting;

    /**
     * Registered under example.greetings, so its count shows on the admin metrics page.
     */
    @Metric("example.greetings")
    private final Counter greetings = new Counter();

    @Route(value = "/hello", method = HttpMethod.GET)
    public JsonObject hello() {
        greetings.inc();
        return new JsonObject().put("greeting", greeting);
    }

    @Listener(Event.Type.Start)
    public void started() {
        log.info("Example started, greeting: {}", greeting);
    }

    public static void main(String[] args) {
        Partx.name("example")
                .use(new VertxBundle().configFile("example.yaml"), new VertxWebBundle())
                .run(HttpService.class, StaticService.class, ExampleApp.class);
    }
}

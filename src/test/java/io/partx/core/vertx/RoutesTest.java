/*
 * Exercises the ways a method or class can be exposed as a route: plain and context-taking
 * methods, regex paths, method filters, ordered chains, blocking routes, content negotiation,
 * status wrappers, asynchronous results, handler-returning methods and class-level handlers. One
 * app on a free port serves Routes, ClassHandler, Echo and static files for every test. The tests
 * make real HTTP calls and compare status, headers and bodies. A body handler bound with a 10-byte
 * limit guards the echo route, and error counts are read back from the metrics page.
 */
package io.partx.core.vertx;

import static io.partx.core.TestApps.app;
import static io.partx.core.TestApps.awaitUp;
import static io.partx.core.TestApps.freePort;
import static io.partx.core.TestApps.get;
import static io.partx.core.TestApps.request;
import static io.partx.core.TestApps.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Inject;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.partx.core.Particle;
import io.partx.core.annotation.Route;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RoutesTest {

    static final int port = freePort();
    static Particle particle;

    /**
     * Every JSON assertion expects this as {"name":"pen","count":2}, with the fields in
     * declaration order.
     */
    public static class Item {
        public String name = "pen";
        public int count = 2;
    }

    public static class Routes {
        /**
         * Injected by the framework so that vertxFuture can schedule timers on the running
         * instance.
         */
        @Inject
        Vertx vertx;

        @Route("/no-param")
        public Item noParam() {
            return new Item();
        }

        @Route("/with-context")
        public JsonObject withContext(RoutingContext context) {
            return new JsonObject().put("q", context.request().getParam("q"));
        }

        /**
         * With regexp set, the value is a pattern, so /items/12 matches but /items/ab gets 404.
         */
        @Route(value = "/items/[0-9]+", regexp = true)
        public JsonObject item(RoutingContext context) {
            return new JsonObject().put("path", context.request().path());
        }

        @Route(value = "/post-only", method = HttpMethod.POST)
        public JsonObject postOnly() {
            return new JsonObject();
        }

        /**
         * Lower order runs first. first stores a value on the context and calls next, then second
         * reads it, which gives {"first":"ran"}.
         */
        @Route(value = "/ordered", order = 2)
        public JsonObject second(RoutingContext context) {
            return new JsonObject().put("first", context.<String>get("first"));
        }

        /**
         * Returns void and calls next itself, so the chain continues instead of ending the
         * response.
         */
        @Route(value = "/ordered", order = 1)
        public void first(RoutingContext context) {
            context.put("first", "ran");
            context.next();
        }

        /**
         * Runs off the event loop; the test checks that the thread name contains worker.
         */
        @Route(value = "/blocking", blocking = true)
        public JsonObject blocking() {
            return new JsonObject().put("thread", Thread.currentThread().getName());
        }

        @Route(value = "/formats", produces = {"application/json", "application/yaml"})
        public Item formats() {
            return new Item();
        }

        @Route(value = "/html", produces = "text/html")
        public String html() {
            return "<b>hi</b>";
        }

        @Route(value = "/text", produces = "text/plain")
        public Integer text() {
            return 42;
        }

        /**
         * An empty produces list still answers 200 with text/plain, as the responses test asserts.
         */
        @Route(value = "/no-writer", produces = {})
        public String noWriter() {
            return "text";
        }

        @Route("/created")
        public Response created() {
            return Response.of(HttpResponseStatus.CREATED, new Item());
        }

        @Route("/completable")
        public CompletableFuture<Item> completable(RoutingContext context) {
            // A failed future, as with ?fail=1, turns into a 500.
            return context.request().getParam("fail") == null
                    ? CompletableFuture.supplyAsync(Item::new)
                    : CompletableFuture.failedFuture(new IllegalStateException("failed"));
        }

        @Route("/vertx-future")
        public Future<Item> vertxFuture(RoutingContext context) {
            Promise<Item> promise = Promise.promise();
            if (context.request().getParam("fail") == null) {
                // The 10 ms timer completes or fails the promise later, so the route returns a
                // future that is not yet finished.
                vertx.setTimer(10, id -> promise.complete(new Item()));
            } else {
                vertx.setTimer(10, id -> promise.fail("failed"));
            }
            return promise.future();
        }

        @Route("/json-api")
        public JsonApi jsonApi() {
            return JsonApi.builder().kind("Item").apiVersion("v1").data("{\"name\":\"pen\"}").build();
        }

        /**
         * Ends the response itself and returns null, and the test expects the body own unchanged.
         */
        @Route("/own-response")
        public Object ownResponse(RoutingContext context) {
            context.response().end("own");
            return null;
        }

        /**
         * Returning a Handler passes the request to it, and it writes the body directly.
         */
        @Route("/handler")
        public Handler<RoutingContext> handler() {
            return context -> context.response().end("from handler");
        }

        @Route("/boom")
        public Item boom() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * The class-level Route with order -2000 puts this handler ahead of the method route on
     * /class-handler. It counts its passes in the context and calls next. The test expects a count
     * of 1, so it runs once per request.
     */
    @Route(value = "/class-handler", order = -2000)
    public static class ClassHandler implements Handler<RoutingContext> {
        @Override
        public void handle(RoutingContext context) {
            Integer passes = context.get("passes");
            context.put("passes", passes == null ? 1 : passes + 1);
            context.next();
        }

        @Route("/class-handler")
        public JsonObject passes(RoutingContext context) {
            return new JsonObject().put("passes", context.<Integer>get("passes"));
        }
    }

    /**
     * The class-level Route puts the bound BodyHandler ahead of echo. With the 10-byte limit set
     * in start, "body" is echoed but a longer body gets 413.
     */
    @Route(value = "/echo", handler = BodyHandler.class, order = -2000)
    public static class Echo {
        @Route(value = "/echo", method = HttpMethod.POST)
        public String echo(RoutingContext context) {
            // The String result is written as JSON, which gives "echo body" with the quotes.
            return "echo " + context.getBodyAsString();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        particle = app("routes", port)
                .use(new VertxBundle(), new VertxWebBundle()
                        .setStaticRoot(Path.of(RoutesTest.class.getResource("/webroot-test").toURI()).toString())
                        .bind(BodyHandler.class, BodyHandler.create().setBodyLimit(10)))
                .run(HttpService.class, StaticService.class, Routes.class, ClassHandler.class, Echo.class);
        awaitUp(port);
    }

    @AfterAll
    static void stop() {
        particle.stop();
    }

    /**
     * Sends a request with the given Accept header, which chooses among a route's produces types.
     */
    static HttpResponse<String> accept(String path, String accept) {
        return send(request(port, path).header("Accept", accept));
    }

    @Test
    void routeForms() {
        assertEquals("{\"name\":\"pen\",\"count\":2}", get(port, "/no-param").body());
        assertEquals("{\"q\":\"x\"}", get(port, "/with-context?q=x").body());
        assertEquals("{\"path\":\"/items/12\"}", get(port, "/items/12").body());
        assertEquals(404, get(port, "/items/ab").statusCode());
        assertEquals(404, get(port, "/post-only").statusCode());
        assertEquals(200, send(request(port, "/post-only").POST(HttpRequest.BodyPublishers.noBody())).statusCode());
        assertEquals("{\"first\":\"ran\"}", get(port, "/ordered").body());
        assertTrue(get(port, "/blocking").body().contains("worker"));
        assertEquals("from handler", get(port, "/handler").body());
        assertEquals("{\"passes\":1}", get(port, "/class-handler").body());
        assertEquals("\"echo body\"", send(request(port, "/echo").POST(HttpRequest.BodyPublishers.ofString("body"))).body());
        assertEquals(413, send(request(port, "/echo").POST(HttpRequest.BodyPublishers.ofString("a body over the limit"))).statusCode());
    }

    @Test
    void responses() {
        HttpResponse<String> yaml = accept("/formats", "application/yaml");
        assertEquals("application/yaml", yaml.headers().firstValue("Content-Type").orElse(null));
        // The YAML output starts with a document marker and quotes string values.
        assertEquals("---\nname: \"pen\"\ncount: 2\n", yaml.body());
        assertEquals("{\"name\":\"pen\",\"count\":2}", accept("/formats", "application/json").body());

        HttpResponse<String> html = accept("/html", "text/html");
        assertEquals("text/html", html.headers().firstValue("Content-Type").orElse(null));
        assertEquals("<b>hi</b>", html.body());
        HttpResponse<String> text = accept("/text", "text/plain");
        assertEquals("text/plain", text.headers().firstValue("Content-Type").orElse(null));
        assertEquals("42", text.body());

        HttpResponse<String> noWriter = get(port, "/no-writer");
        assertEquals(200, noWriter.statusCode());
        assertEquals("text/plain", noWriter.headers().firstValue("Content-Type").orElse(null));
        assertEquals("text", noWriter.body());

        HttpResponse<String> created = get(port, "/created");
        assertEquals(201, created.statusCode());
        assertEquals("{\"name\":\"pen\",\"count\":2}", created.body());

        assertEquals("{\"name\":\"pen\",\"count\":2}", get(port, "/completable").body());
        assertEquals(500, get(port, "/completable?fail=1").statusCode());
        assertEquals("{\"name\":\"pen\",\"count\":2}", get(port, "/vertx-future").body());
        assertEquals(500, get(port, "/vertx-future?fail=1").statusCode());
        assertEquals("own", get(port, "/own-response").body());
        assertEquals("{\"kind\":\"Item\",\"apiVersion\":\"v1\",\"data\":{\"name\":\"pen\"}}", get(port, "/json-api").body());
    }

    @Test
    void failingRouteGives500AndCountsTheError() {
        // The counter is read before and after, so requests made by other tests do not matter.
        double before = errorCount();
        assertEquals(500, get(port, "/boom").statusCode());
        assertEquals(before + 1, errorCount());
    }

    /**
     * Parses the value on the first http_error_count line by skipping to that line and taking the
     * text between "} " and the line end. For a line ending port="8080",} 0.0 this gives 0.0.
     */
    static double errorCount() {
        String metrics = get(port, "/admin/metrics").body();
        String line = metrics.substring(metrics.indexOf("\nhttp_error_count{") + 1);
        return Double.parseDouble(line.substring(line.indexOf("} ") + 2, line.indexOf('\n')));
    }

    @Test
    void staticFilesAndWebjars() {
        assertEquals("static file\n", get(port, "/hello.txt").body());
        // Webjar files are served under /webjars as well as from the static root.
        assertEquals("var demo = 1;\n", get(port, "/webjars/demo/demo.js").body());
    }
}

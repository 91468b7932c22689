/*
 * Runs the HTTP server as a Vert.x verticle and also exposes admin routes for modules, version,
 * configuration and metrics. On the Start event deploy hands this instance to Vert.x, which then
 * calls start. start builds a router from the RouteHandlers in the module registry, sorted by
 * order, wraps the injected ErrorHandler to count and log failures, and binds to the configured ip
 * and port. The shared HttpStats up flag is set by the listen callback and read by stop on the
 * Shutdown event, which closes the server only when it is up.
 */
package io.partx.core.vertx;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.partx.core.Config;
import io.partx.core.Event;
import io.partx.core.Metadata;
import io.partx.core.Particle;
import io.partx.core.annotation.Listener;
import io.partx.core.annotation.Property;
import io.partx.core.annotation.Route;
import io.partx.core.internal.ModuleContext;
import io.partx.core.internal.ParticleImpl;
import io.partx.core.internal.RouteHandler;
import io.partx.core.metric.Metrics;
import io.prometheus.client.vertx.MetricsHandler;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.ErrorHandler;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HttpService extends AbstractVerticle {

  private static final Logger log = LoggerFactory.getLogger(HttpService.class);

  @Inject
  private HttpServer httpServer;

  @Inject
  private Particle particle;

  /**
   * start uses httpPort and httpIp both to bind the server and as tags on the error counter.
   */
  @Property(value = "http.server.port", env = "HTTP_PORT", defaultValue = "8080")
  private int httpPort;

  @Property(value = "http.server.ip", env = "HTTP_IP", defaultValue = "localhost")
  private String httpIp;

  @Property(value = "http.server.ssl", env = "HTTPS_ENABLED", defaultValue = "true")
  private boolean ssl;

  @Inject
  private Vertx vertx;

  @Inject
  private Metrics metrics;

  @Inject
  private ErrorHandler errorHandler;

  @Inject
  private HttpStats httpStats;

  /**
   * REST method to return the list of facets.
   */
  @Route("/admin/modules")
  public ModuleContext getFacets() {
    return ((ParticleImpl) particle).getModule();
  }


  /**
   * REST method to return the version metadata.
   */
  @Route("/admin/version")
  public Metadata getVersion() {
    return particle.metadata();
  }

  /**
   * REST method to return the whole configuration.
   */
  @Route("/admin/configs")
  public JsonObject getConfig() {
    return particle.get(Config.class).json();
  }

  /**
   * REST method to return a single configuration value; the path after the prefix is the dotted key.
   */
  @Route(value = "/admin/configs/.+", regexp = true)
  public Object getConfig(RoutingContext routingContext) {
    // Turns the rest of the path into a dotted config key, e.g. /admin/configs/http/server/port
    // becomes http.server.port.
    String name = routingContext.request().path().substring("/admin/configs/".length()).replace("/", ".");
    // A missing key returns a Response carrying 404 and no data instead of the value.
    return particle.get(Config.class).get(name).orElse(Response.of(HttpResponseStatus.NOT_FOUND));
  }

  /**
   * REST method to return the metrics.
   */
  @Route(value = "/admin/metrics", method = HttpMethod.GET)
  public MetricsHandler getMetrics() {
    return new MetricsHandler();
  }


  /**
   * A method to deploy this verticle after that the module loaded.
   */
  @Listener(value = Event.Type.Start, order = Listener.Order.Last)
  public void deploy() {

    // Deployment is asynchronous; a failure is passed to particle.fail, so a startup problem is
    // reported to the particle and not only logged.
    vertx.deployVerticle(this, event -> {
      if (event.succeeded()) {
        log.info("Deployed HttpService {} in {} ms", event.result(), particle.metadata().getLiveTimeMs());
      } else {
        log.error("Failed to deploy HttpService", event.cause());
        particle.fail(event.cause());
      }
    });


  }


  /**
   * Create the router with the necessary handlers.
   *
   * @return created router
   */
  private Router router(Particle particle) {
    ModuleContext context = ((ParticleImpl) particle).getModule();
    // RouteHandlers are registered in ascending getOrder; sortedCopy is stable, so handlers with
    // equal order keep the registry's order.
    Router router = Router.router(context.getInjector().getInstance(Vertx.class));

    // register all route handler
    Ordering
        .from(Comparator.comparingInt(RouteHandler::getOrder))
        .sortedCopy(context.getRegistry().get(RouteHandler.class))
        .forEach(routeHandler -> routeHandler.register(router));

    // catch all errors at the end of the routing logic
    router.errorHandler(HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), errorHandler(httpStats));
    log.info("Bind {} http routes", router.getRoutes().size());
    return router;
  }

  /**
   * Wraps the injected ErrorHandler for status 500: every failed context increments the error
   * counter and is logged with method, URI and status. The wrapped handler writes a reply only
   * when the response has not ended yet, since an ended response cannot be written again.
   */
  private ErrorHandler errorHandler(HttpStats httpStats) {
    return event -> {
      if (event.failed()) {
        httpStats.markError();
        log.error(
            "Unexpected exception {} {} {} {}",
            event.request().method(),
            event.request().absoluteURI(),
            event.response().getStatusCode(),
            event.response().getStatusMessage(),
            event.failure());
        // if the response has not yet started to write we can sent a better reply to the client
        if (!event.response().ended()) {
          errorHandler.handle(event);
        }
      }
    };
  }

  @Override
  public void start(Future<Void> startFuture) {
    // The error counter is tagged with the bind address, e.g. ip localhost and port 8080 under the
    // defaults.
    metrics.metric(httpStats.getErrorCounter(), ImmutableMap.of("ip", httpIp, "port", String.valueOf(httpPort)));
    Promise<Void> promise = Promise.promise();
    // The promise forwards its outcome to startFuture, so Vert.x learns whether this verticle
    // started.
    promise.future().setHandler(startFuture);
    Router router = router(particle);
    log.info("Http server listening on {}:{}", httpIp, httpPort);
    // exceptionHandler uses tryFail because the listen callback may already have completed the
    // promise, and a plain fail would throw in that case.
    httpServer
        .requestHandler(router)
        .exceptionHandler(promise::tryFail)
        .listen(httpPort, httpIp, event -> {
          // The up flag records the bind result; stop reads it to decide whether there is a server
          // to close.
          if (event.failed()) {
            httpStats.setUp(false);
            log.error("Http server failed to start ({}:{})", httpIp, httpPort, event.cause());
            promise.fail(event.cause());
          } else {
            httpStats.setUp(true);
            log.info("Http server is ready ({}:{})", httpIp, httpPort);
            promise.complete();
          }
        });
  }

  @Listener(value = Event.Type.Shutdown, order = Listener.Order.Last)
  public void stop() {

    // Closing is skipped when the server never came up; up is cleared in the close callback
    // whether or not close succeeded.
    if (httpStats.getUp().get()) {
      httpServer.close(event -> {

        if (event.failed()) {
          log.error("Failed to stop HttpServer on port {}", httpServer.actualPort(), event.cause());
        } else {
          log.info("Stopped HttpServer on port {}", httpServer.actualPort());
        }
        httpStats.setUp(false);
      });
    }
  }


  public HttpServer getHttpServer() {
    return httpServer;
  }

  public int getHttpPort() {
    return httpPort;
  }

  public String getHttpIp() {
    return httpIp;
  }

  public boolean isSsl() {
    return ssl;
  }

}

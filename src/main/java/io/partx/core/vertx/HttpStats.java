/*
 * Collects HTTP metrics: a service-up flag and an error counter exposed through @Metric fields,
 * plus per-request latency and status counts gathered by two route handlers. preRequest, ordered
 * first, stores the start time in the RoutingContext, and afterResponse, ordered last, reads it
 * back, so both rely on the same context key.
 */
package io.partx.core.vertx;

import com.codahale.metrics.Counter;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.partx.core.annotation.Metric;
import io.partx.core.annotation.Route;
import io.partx.core.metric.Metrics;
import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.atomic.AtomicBoolean;

public class HttpStats {

  private static final String REQ_START_TIME_KEY = "__request_start_time";
  private static final String REQ_TIME_METRIC = "http.request.time";
  private static final String REQ_STATS_METRIC = "http.request.stats";

  @Inject
  private Metrics metrics;

  @Metric("http.service.up")
  private final AtomicBoolean up = new AtomicBoolean(false);

  @Metric("http.error.count")
  private Counter errorCounter = new Counter();

  @Route(order = Route.Order.FIRST)
  public void preRequest(RoutingContext routingContext) {
    routingContext.put(REQ_START_TIME_KEY, System.currentTimeMillis());
    routingContext.next();
  }

  @Route(order = Route.Order.LAST)
  public void afterResponse(RoutingContext routingContext) {
    // Latency is a wall-clock difference, e.g. stamped at 1000 and reaching here at 1250 gives 250
    // ms.
    long latencyMs = System.currentTimeMillis() - (long) routingContext.get(REQ_START_TIME_KEY);
    metrics.metric(() ->
        new Histogram(new ExponentiallyDecayingReservoir()), REQ_TIME_METRIC).update(latencyMs);
    // Each combination of path, method and status gets its own counter, so every distinct path
    // adds a separate series.
    metrics.metric(Counter::new, REQ_STATS_METRIC,
                   ImmutableMap.of(
                       "path", routingContext.request().path(),
                       "method", routingContext.request().rawMethod(),
                       "status", String.valueOf(routingContext.response().getStatusCode()))).inc();

    // if endHandler does not already ended .e.g. timeout isn't already triggerd
    if (!routingContext.response().ended()) {
      routingContext.next();
    }
  }

  public void setUp(boolean up) {
    this.up.set(up);
  }

  public void markError() {
    this.errorCounter.inc();
  }

  public AtomicBoolean getUp() {
    return up;
  }

  public Counter getErrorCounter() {
    return errorCounter;
  }
}

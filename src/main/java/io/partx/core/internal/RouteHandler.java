/*
 * Describes one Vert.x web route (path, regex flag, HTTP methods, media types and handler) and
 * installs it on a Router. Guice calls init when the object is injected, filling the handler's
 * injectable members. register then creates the route, attaches its method and content-type
 * filters and adds the handler, so init should come first whenever the handler relies on injected
 * fields.
 */
package io.partx.core.internal;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Injector;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@Builder
@NoArgsConstructor
public class RouteHandler {

    private static final Logger log = LoggerFactory.getLogger(RouteHandler.class);

    private String path;

    private boolean regexp;

    private Set<HttpMethod> method;

    private Set<String> produces;

    private Set<String> consumes;

    private boolean blocking;

    private boolean ordered;

    private Handler<RoutingContext> handler;

    private int order;

    private Object origin;

    /**
     * A method set with exactly these contents (HashSet equality) means "any method": it is logged
     * as [*] and adds no method filter to the route.
     */
    private static Set<HttpMethod> HTTP_METHOD_ALL = Sets.newHashSet(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD, HttpMethod.POST,
            HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.TRACE, HttpMethod.CONNECT, HttpMethod.PATCH, HttpMethod.OTHER);

    @ConstructorProperties({"path", "regexp", "method", "produces", "consumes", "blocking", "ordered", "handler",
            "order", "origin"})
    public RouteHandler(String path, boolean regexp, Set<HttpMethod> method, Set<String> produces, Set<String> consumes,
            boolean blocking, boolean ordered, Handler<RoutingContext> handler, int order, Object origin) {
        this.path = path;
        this.regexp = regexp;
        this.method = method;
        this.produces = produces;
        this.consumes = consumes;
        this.blocking = blocking;
        this.ordered = ordered;
        this.handler = handler;
        this.order = order;
        this.origin = origin;
    }

    /**
     * Called by Guice when this object is injected; it fills the handler's own injectable members,
     * unless the handler is the instance the route came from, which Guice has injected already.
     */
    @Inject
    public void init(Injector injector) {
        if (handler != origin) {
            injector.injectMembers(handler);
        }
    }

    public void register(Router router) {
        if(method == null) {
            // With no method set, the route is logged as [*]; a blank path shows as * and the
            // origin is named in preference to the raw handler.
            log.info("[*] {} --> {}", StringUtils.isBlank(path) ? "*" : path, origin != null ? origin : handler);
        } else {
            log.info("{} {} --> {}", HTTP_METHOD_ALL.equals(method) ? "[*]" : method, StringUtils.isBlank(path) ? "*" : path, origin != null ? origin : handler);
        }
        Route route;
        // A null, empty or whitespace-only path matches every request path; the regexp flag is
        // only consulted when a path is given.
        if(StringUtils.isBlank(path)) {
            route = router.route();
        } else if(isRegexp()) {
            route = router.routeWithRegex(path);
        } else {
            route = router.route(path);
        }

        // A null, empty or all-methods set leaves the route open to every method; {GET, POST}
        // instead adds two method filters.
        if (method != null && !method.isEmpty() && !HTTP_METHOD_ALL.equals(method)) {
            method.forEach(route::method);
        }
        if (produces != null) {
            // Blank media types are dropped so that no empty produces or consumes filter is
            // registered.
            produces.stream().filter(StringUtils::isNotBlank).forEach(route::produces);
        }
        if (consumes != null) {
            consumes.stream().filter(StringUtils::isNotBlank).forEach(route::consumes);
        }
        // Blocking handlers run on a worker thread; with ordered true, Vert.x runs calls from the
        // same context one after another.
        if (blocking) {
            route.blockingHandler(handler, ordered);
        } else {
            route.handler(handler);
        }
    }
}

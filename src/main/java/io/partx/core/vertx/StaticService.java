/*
 * Declares two catch-all class routes whose handlers come from the injector: webjar paths one step
 * before last, everything else through StaticHandler last.
 */
package io.partx.core.vertx;

import io.partx.core.annotation.Route;
import io.partx.core.annotation.RouteList;
import io.vertx.ext.web.handler.StaticHandler;

@RouteList({
        @Route(value = "/webjars/.*", order = Route.Order.LAST - 1, regexp = true, handler = WebjarsHandler.class),
        @Route(value = "/.*", order = Route.Order.LAST, regexp = true, handler = StaticHandler.class)
})
public class StaticService {

}

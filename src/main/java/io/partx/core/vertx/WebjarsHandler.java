/*
 * Serves webjar assets from classpath resources under META-INF/resources by delegating each
 * request to one StaticHandler. @ImplementedBy lets Guice build WebjarsHandlerImpl, as
 * StaticService's route needs.
 */
package io.partx.core.vertx;

import com.google.inject.ImplementedBy;

import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.StaticHandler;

@ImplementedBy(WebjarsHandler.WebjarsHandlerImpl.class)
public interface WebjarsHandler extends Handler<RoutingContext> {
    static WebjarsHandler create() {
        return new WebjarsHandlerImpl();
    }

    class WebjarsHandlerImpl implements WebjarsHandler {
        StaticHandler staticHandler = StaticHandler.create("META-INF/resources");

        @Override
        public void handle(RoutingContext event) {
            staticHandler.handle(event);
        }
    }
}

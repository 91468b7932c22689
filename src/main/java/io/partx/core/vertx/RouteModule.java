/*
 * Turns @Route and @RouteList annotations into RouteHandler entries in the ModuleRegistry as Guice
 * injects objects. A type listener bound to every type inspects the class and its declared methods
 * when Guice first encounters the type, and attaches one members injector per route it finds.
 * Those injectors do the real work later, each time Guice injects an instance of that type.
 * Depending on the route, the handler is one of four things: a Handler class fetched from the
 * injector, the injected instance itself, a Handler returned by a method, or a lambda that calls
 * the method per request and writes its result. createRouteHandler copies the annotation
 * attributes into each registered entry.
 */
package io.partx.core.vertx;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.MembersInjector;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import io.partx.core.ModuleRegistry;
import io.partx.core.annotation.Route;
import io.partx.core.annotation.RouteList;
import io.partx.core.internal.RouteHandler;
import io.partx.core.utils.FastReflect;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteModule extends AbstractModule {
    private final ModuleRegistry moduleRegistry;

    public RouteModule(ModuleRegistry moduleRegistry) {
        this.moduleRegistry = moduleRegistry;
    }

    @Override
    protected void configure() {
        // Matchers.any() means every type Guice encounters is checked; a type with no route
        // annotations registers nothing.
        bindListener(Matchers.any(), new RouteTypeListener(moduleRegistry));
    }

    private static class RouteTypeListener implements TypeListener {
        private final ModuleRegistry moduleRegistry;

        private RouteTypeListener(final ModuleRegistry moduleRegistry) {
            this.moduleRegistry = moduleRegistry;
        }

        public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
            Class<? super I> clazz = type.getRawType();
            Route routeOnClass = clazz.getAnnotation(Route.class);
            RouteList routeListOnClass = clazz.getAnnotation(RouteList.class);
            if (routeOnClass != null) {
                encounter.register(new RouteAnnotatedInjector<>(routeOnClass, clazz, moduleRegistry));
            }
            if (routeListOnClass != null) {
                for (Route route : routeListOnClass.value()) {
                    encounter.register(new RouteAnnotatedInjector<>(route, clazz, moduleRegistry));
                }
            }
            for (Method method : clazz.getDeclaredMethods()) {
                Route routeOnMethod = method.getAnnotation(Route.class);
                if (routeOnMethod != null) {
                    encounter.register(new RouteAnnotatedInjector<>(routeOnMethod, method, moduleRegistry));
                }
            }
        }
    }

    /**
     * Holds one route and what it was declared on: method is null for a class-level route and set
     * for a method route.
     */
    private static class RouteAnnotatedInjector<T> implements MembersInjector<T> {
        private final static Logger log = LoggerFactory.getLogger(RouteAnnotatedInjector.class);
        /**
         * True only for a class-level route on a class that implements Handler; the method-route
         * constructor always leaves it false.
         */
        private final boolean isHandlerInstance;
        private final Route route;
        private final ModuleRegistry moduleRegistry;
        private final Method method;
        /**
         * Built from the route's produces list and used by response() to write non-null method
         * results.
         */
        private final ResponseWriter responseWriter;

        public RouteAnnotatedInjector(Route routeOnClass, Class<?> clazz, ModuleRegistry moduleRegistry) {
            this.route = routeOnClass;
            this.isHandlerInstance = Handler.class.isAssignableFrom(clazz);
            this.moduleRegistry = moduleRegistry;
            this.method = null;
            this.responseWriter = new ResponseWriterImpl(route.produces());
        }

        public RouteAnnotatedInjector(Route routeOnMethod, Method method, ModuleRegistry moduleRegistry) {
            this.route = routeOnMethod;
            this.moduleRegistry = moduleRegistry;
            this.method = method;
            this.responseWriter = new ResponseWriterImpl(route.produces());
            this.isHandlerInstance = false;
        }

        /**
         * Guice calls this for every injected instance of the type, so each call registers new
         * RouteHandler entries. The branches are tried in this order: explicit handler classes,
         * then the instance as a Handler, then the annotated method. A class-level route that
         * names no handler class, on a class that is not a Handler, registers nothing.
         */
        public void injectMembers(T instance) {
            // Handler.class itself is dropped, so a handler attribute listing only Handler counts
            // as naming no handler. Duplicate classes collapse in the set.
            Set<Class<?>> routeHandlerClasses = Sets.newHashSet(route.handler()).stream()
                    .filter(p -> !Handler.class.equals(p)).collect(Collectors.toSet());
            if (!routeHandlerClasses.isEmpty()) {
                // Naming handler classes on a method route makes injection fail with
                // IllegalStateException.
                Preconditions.checkState(method == null, "@Route with handler attribute can only used on class: " + route);
                for (Class<?> handlerClass : routeHandlerClasses) {
                    // One entry is registered per handler class, with the class as origin. The
                    // wrapper's delegate stays null until setInjector runs on it.
                    moduleRegistry.register(RouteHandler.class,
                            createRouteHandler(route, handlerClass, new Handler<RoutingContext>() {
                                private Handler<RoutingContext> delegate;

                                // The actual handler is looked up from the injector once this wrapper is injected
                                @Inject
                                private void setInjector(Injector injector) {
                                    // The handler class is resolved from the injector, so its
                                    // binding scope decides whether requests share one handler
                                    // instance.
                                    delegate = (Handler<RoutingContext>) injector.getInstance(handlerClass);
                                }

                                public void handle(RoutingContext event) {
                                    delegate.handle(event);
                                }
                            }));
                }
            } else {
                if (isHandlerInstance) {
                    // The injected instance serves as the handler and is also recorded as the
                    // origin.
                    moduleRegistry.register(RouteHandler.class,
                            createRouteHandler(route, instance, (Handler<RoutingContext>) instance));
                } else if (method != null) {
                    // A method that returns a Handler is called once, at injection time, and the
                    // returned handler serves every request. A failure here is thrown from
                    // injection rather than reported per request. A Future, though a Handler in
                    // Vert.x 3, is a per-request result.
                    if (Handler.class.isAssignableFrom(method.getReturnType())
                            && !Future.class.isAssignableFrom(method.getReturnType())) {
                        FastReflect.Function0 fastMethod = FastReflect.getInstance().invoke0(method);
                        try {
                            moduleRegistry.register(RouteHandler.class,
                                    createRouteHandler(route, method,
                                            (Handler<RoutingContext>) fastMethod.invoke(instance)));
                        } catch (Throwable e) {
                            // Every Throwable, including Errors, is wrapped, so injection fails
                            // with IllegalStateException.
                            throw new IllegalStateException(e);
                        }
                    } else {
                        // Any other return type, including void and Future, is treated as a
                        // per-request result. For example, handler(RoutingContext ctx) has one
                        // parameter and takes the invoke1 path, while a method with two parameters
                        // throws at injection.
                        int paramCount = method.getParameterCount();
                        if (paramCount != 0 && paramCount != 1) {
                            throw new IllegalStateException(
                                    "@Route [Response] handler([RoutingContext context]) should support 0 or 1 param:" + method);
                        }
                        if (paramCount == 0) {
                            // The accessor is prepared once, at registration, so each request only
                            // invokes it.
                            FastReflect.Function0 fastMethod = FastReflect.getInstance().invoke0(method);
                            moduleRegistry.register(RouteHandler.class,
                                    createRouteHandler(route, method,
                                            (RoutingContext routingContext) -> {
                                                try {
                                                    // The return value goes to response(), where a null
                                                    // result writes nothing.
                                                    response(fastMethod.invoke(instance), routingContext);
                                                } catch (InvocationTargetException e) {
                                                    // InvocationTargetException wraps what the route
                                                    // method threw, so its cause is what gets logged and
                                                    // passed to fail(). The router's failure handling
                                                    // then sees the original exception.
                                                    log.error("Failed to invoke route handler: " + method, e.getCause());
                                                    routingContext.fail(new IllegalStateException(
                                                            "Failed to invoke route handler: " + method,
                                                            e.getCause()));
                                                } catch (Throwable e) {
                                                    // Any other failure, including one raised while
                                                    // writing the response, is logged and failed as it
                                                    // is.
                                                    log.error("Failed to invoke route handler: " + method, e);
                                                    routingContext.fail(new IllegalStateException(
                                                            "Failed to invoke route handler: " + method, e));
                                                }
                                            }));
                        } else {
                            // The single parameter receives the RoutingContext; its declared type
                            // is not checked at registration.
                            FastReflect.Function1 fastMethod = FastReflect.getInstance().invoke1(method);
                            moduleRegistry.register(RouteHandler.class,
                                    createRouteHandler(route, method,
                                            (RoutingContext routingContext) -> {
                                                try {
                                                    // Same flow as the zero-parameter case, with the
                                                    // context passed as the argument.
                                                    response(fastMethod.invoke(instance, routingContext), routingContext);
                                                } catch (InvocationTargetException e) {
                                                    log.error("Failed to invoke route handler: " + method, e.getCause());
                                                    routingContext.fail(new IllegalStateException(
                                                            "Failed to invoke route handler: " + method,
                                                            e.getCause()));
                                                } catch (Throwable e) {
                                                    log.error("Failed to invoke route handler: " + method, e);
                                                    routingContext.fail(new IllegalStateException(
                                                            "Failed to invoke route handler: " + method, e));
                                                }
                                            }));
                        }
                    }
                }
            }
        }

        /**
         * Three cases are handled here. A null result leaves the response alone. A result that
         * arrives after the response has already ended is only logged, since nothing more can be
         * written. Otherwise responseWriter writes the result.
         */
        private void response(Object result, RoutingContext routingContext) {
            if (routingContext.response().ended() && result != null) {
                log.warn("Response ended but got: {}", result);
            } else if (result != null) {
                responseWriter.write(routingContext, result);
            }
        }
    }

    /**
     * Maps the annotation attributes one to one. Array attributes become sets, so repeated HTTP
     * methods or media types collapse. origin records what the route came from: a handler class,
     * the injected instance, or a Method.
     */
    private static RouteHandler createRouteHandler(Route route, Object origin, Handler<RoutingContext> handler) {
        return RouteHandler.builder()
                .path(route.value())
                .blocking(route.blocking())
                .ordered(route.ordered())
                .method(Sets.newHashSet(route.method()))
                .regexp(route.regexp())
                .handler(handler)
                .origin(origin)
                .order(route.order())
                .produces(Sets.newHashSet(route.produces()))
                .consumes(Sets.newHashSet(route.consumes()))
                .build();
    }
}

/*
 * Registers Guice bindings for standard vertx-web handlers, each built from settings in fields
 * that the fluent setters fill before configure runs. Handlers bound through providers are
 * singletons that read those fields when first requested. The static handler, by contrast, is
 * configured eagerly inside configure from fields and system properties.
 */
package io.partx.core.vertx;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import io.prometheus.client.vertx.MetricsHandler;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.ChainAuthHandler;
import io.vertx.ext.web.handler.ErrorHandler;
import io.vertx.ext.web.handler.FaviconHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Binds common vertx-web handlers. Bindings added through bind(...) are queued and applied at the
 * end of configure; a type queued before configure keeps that binding instead of the default.
 */
public class VertxWebBundle extends AbstractModule {
    private String faviconPath;
    private long faviconMaxAgeSeconds;
    private String bodyUploadDirectory;
    private String errorTemplate;
    private boolean enableErrorDetails;
    /**
     * Queue of binding actions keyed by handler type. Insertion order is kept, and the first
     * action queued for a type wins. Each action calls Guice bind, so it may only run inside
     * configure.
     */
    private final Map<Class<?>, Runnable> lazyBinding = new LinkedHashMap<>();
    private StaticHandler staticHandler;
    private String staticRoot;

    /**
     * A null provider queues nothing, so the default for that type still applies. Provider
     * bindings are singletons, so each provider runs at most once.
     */
    public <T extends Handler<RoutingContext>> VertxWebBundle bind(Class<T> type, Provider<T> provider) {
        if (provider != null) {
            lazyBinding.putIfAbsent(type, () -> bind(type).toProvider(provider).in(Singleton.class));
        }
        return this;
    }

    /**
     * Instance bindings need no scope; a null instance queues nothing.
     */
    public <T extends Handler<RoutingContext>> VertxWebBundle bind(Class<T> type, T instance) {
        if (instance != null) {
            lazyBinding.putIfAbsent(type, () -> bind(type).toInstance(instance));
        }
        return this;
    }

    @Override
    protected void configure() {
        // This instance is created even when the caller already queued ChainAuthHandler;
        // putIfAbsent then discards it.
        bind(ChainAuthHandler.class, ChainAuthHandler.create());
        bind(MetricsHandler.class, (Provider<MetricsHandler>) MetricsHandler::new);
        bind(BodyHandler.class, (Provider<BodyHandler>) () -> {
            if (bodyUploadDirectory != null) {
                return BodyHandler.create(bodyUploadDirectory);
            }
            return BodyHandler.create();
        });
        // Error details follow enableErrorDetails whether or not a template is set.
        bind(ErrorHandler.class, (Provider<ErrorHandler>) () -> errorTemplate != null ?
                ErrorHandler.create(errorTemplate, enableErrorDetails) : ErrorHandler.create(enableErrorDetails));
        // Four cases: a path with a positive max age, a path only, a positive max age only, or all
        // defaults. A max age of zero or below counts as unset.
        bind(FaviconHandler.class, (Provider<FaviconHandler>) () -> {
            if (faviconPath != null && faviconMaxAgeSeconds > 0) {
                return FaviconHandler.create(faviconPath, faviconMaxAgeSeconds);
            } else if (faviconPath != null) {
                return FaviconHandler.create(faviconPath);
            } else if (faviconMaxAgeSeconds > 0) {
                return FaviconHandler.create(faviconMaxAgeSeconds);
            }
            return FaviconHandler.create();
        });
        // The static handler is set up here, from fields and system properties, and a
        // caller-supplied handler gets the same treatment.
        if (this.staticHandler == null) {
            this.staticHandler = StaticHandler.create();
        }
        if (this.staticRoot == null) {
            this.staticRoot = System.getProperty("vertx.static.webRoot");
        }
        // An absolute root such as /srv/www needs root file system access enabled before
        // setWebRoot, because StaticHandler otherwise rejects roots starting with a slash. A
        // relative root such as webroot does not need it.
        if (this.staticRoot != null && this.staticRoot.startsWith("/")) {
            this.staticHandler.setAllowRootFileSystemAccess(true);
        }
        // Parsed with Boolean.parseBoolean: true in any letter case enables caching, and any other
        // value disables it.
        if (System.getProperty("vertx.static.cachingEnabled") != null) {
            this.staticHandler.setCachingEnabled(Boolean.parseBoolean(System.getProperty("vertx.static.cachingEnabled")));
        }
        if (this.staticRoot != null) {
            this.staticHandler.setWebRoot(staticRoot);
        }
        bind(StaticHandler.class, staticHandler);
        // The defaults above are queued too, and skipped for a type that the caller queued first.
        lazyBinding.values().forEach(Runnable::run);
    }

    public VertxWebBundle setFaviconPath(String faviconPath) {
        this.faviconPath = faviconPath;
        return this;
    }

    public VertxWebBundle setFaviconMaxAgeSeconds(long faviconMaxAgeSeconds) {
        this.faviconMaxAgeSeconds = faviconMaxAgeSeconds;
        return this;
    }

    public VertxWebBundle setBodyUploadDirectory(String bodyUploadDirectory) {
        this.bodyUploadDirectory = bodyUploadDirectory;
        return this;
    }

    public VertxWebBundle setErrorTemplate(String errorTemplate) {
        this.errorTemplate = errorTemplate;
        return this;
    }

    public VertxWebBundle setEnableErrorDetails(boolean enableErrorDetails) {
        this.enableErrorDetails = enableErrorDetails;
        return this;
    }

    public VertxWebBundle setStaticHandler(StaticHandler staticHandler) {
        this.staticHandler = staticHandler;
        return this;
    }

    public VertxWebBundle setStaticRoot(String staticRoot) {
        this.staticRoot = staticRoot;
        return this;
    }
}

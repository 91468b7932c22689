/*
 * Guice module that creates the Vert.x instance and binds it together with its event bus, file
 * system, shared data, Netty event loop group, metrics, HTTP server and client, worker executor
 * and a Workers implementation. Options live in mutable fields, which the fluent methods replace
 * or extend before configure runs. configure() chooses clustered or standalone start-up from the
 * event bus options and passes the Vertx to configure(Vertx), which makes all the bindings. The
 * Initialize and Shutdown listeners drive the ConfigService built there and close Vert.x.
 */
package io.partx.core.vertx;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;
import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.channel.EventLoopGroup;
import io.partx.core.Config;
import io.partx.core.Event;
import io.partx.core.Particle;
import io.partx.core.annotation.Listener;
import io.partx.core.internal.Workers;
import io.partx.core.metric.DropwizardMetricExports;
import io.partx.core.metric.Metrics;
import io.partx.core.metric.MetricsImpl;
import io.partx.core.utils.Async;
import io.prometheus.client.CollectorRegistry;
import io.vertx.config.ConfigRetrieverOptions;
import io.vertx.config.ConfigStoreOptions;
import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.dns.AddressResolverOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.file.FileSystem;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.SharedData;
import io.vertx.ext.dropwizard.DropwizardMetricsOptions;
import io.vertx.ext.dropwizard.MetricsService;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VertxBundle extends AbstractModule {
    private final static Logger log = LoggerFactory.getLogger(VertxBundle.class);

    static {
        // Set in the static initializer so Vert.x already uses SLF4J as its logging backend before
        // this class creates any Vert.x instance.
        System.setProperty("vertx.logger-delegate-factory-class-name", "io.vertx.core.logging.SLF4JLogDelegateFactory");
    }

    /**
     * Defaults are a single event loop thread and blocked-thread warnings after 20 s of event loop
     * execution, checked every 30 s, with a stack trace once a thread is blocked for 30 s. Names
     * with fewer than 3 dots try the search domains first. Positive DNS answers are cached at
     * least 300 s and negative ones 60 s.
     */
    private VertxOptions vertxOptions = new VertxOptions().setEventLoopPoolSize(1)
            .setMaxEventLoopExecuteTime(TimeUnit.SECONDS.toNanos(20))
            .setBlockedThreadCheckInterval(TimeUnit.SECONDS.toMillis(30))
            .setWarningExceptionTime(TimeUnit.SECONDS.toNanos(30))
            .setAddressResolverOptions(new AddressResolverOptions().setNdots(3).setCacheMinTimeToLive(300).setCacheNegativeTimeToLive(60));
    /**
     * Dropwizard metrics use the registry name vertx and the base name partx, and are exposed over
     * JMX. configure(Vertx) uses the registry name to reach the same MetricRegistry.
     */
    private DropwizardMetricsOptions metricsOptions = new DropwizardMetricsOptions()
            .setRegistryName("vertx")
            .setBaseName("partx")
            .setJmxEnabled(true)
            .setJmxDomain("io.partx");
    /**
     * Client defaults are no keep-alive, a 5000 ms connect timeout, chunks up to 10 * 1024 * 1024
     * = 10485760 bytes, an idle timeout of 50, host verification and requested compression. SSL
     * stays off unless config turns it on in the HttpClient provider.
     */
    private HttpClientOptions httpClientOptions = new HttpClientOptions()
            .setKeepAlive(false)
            .setConnectTimeout(5000)
            .setMaxChunkSize(10 * 1024 * 1024)
            .setSsl(false)
            .setTrustAll(false)
            .setIdleTimeout(50)
            .setVerifyHost(true)
            .setTryUseCompression(true);
    /**
     * Default stores are excluded, so only stores added through configFrom or configFile are read.
     */
    private ConfigRetrieverOptions configRetriever = new ConfigRetrieverOptions().setIncludeDefaultStores(false);

    /**
     * SSL is off here, but the http.server.ssl setting can switch it on when the server is first
     * provided.
     */
    private HttpServerOptions httpServerOptions = new HttpServerOptions().setSsl(false).setCompressionSupported(true);

    /**
     * Created in configure(Vertx); init and destroy rely on it being set by then.
     */
    private ConfigService configUpdater;
    @Inject
    private Particle particle;
    @Inject
    private Config config;

    /**
     * Adds one store per call. The null check recreates the options if configRetriever(null)
     * cleared them. For example, configFrom with file, json and app.json adds a file store that
     * reads app.json as JSON.
     */
    public VertxBundle configFrom(String type, String format, String path) {
        if (configRetriever == null) {
            configRetriever = new ConfigRetrieverOptions().setIncludeDefaultStores(false);
        }
        configRetriever.addStore(new ConfigStoreOptions().setType(type).setFormat(format)
                .setConfig(new JsonObject().put("path", path)));
        return this;
    }

    /**
     * The format comes from the extension: conf/app.yaml gives yaml, while conf/app gives an empty
     * extension and fails with IllegalArgumentException.
     */
    public VertxBundle configFile(String path) {
        String format = FilenameUtils.getExtension(path);
        Preconditions.checkArgument(!StringUtils.isBlank(format),
                "Format " + format + " is unable to identify from path: " + path);
        return configFrom("file", format, path);
    }

    @Override
    protected void configure() {
        // Without Dropwizard metrics options the bundle's are applied, before Vert.x is created
        // from them. If Dropwizard options are already present they replace metricsOptions, so the
        // registry name in configure(Vertx) matches.
        if (!(vertxOptions.getMetricsOptions() instanceof DropwizardMetricsOptions)) {
            vertxOptions.setMetricsOptions(metricsOptions);
        } else {
            metricsOptions = (DropwizardMetricsOptions) vertxOptions.getMetricsOptions();
        }
        if (vertxOptions.getEventBusOptions().isClustered()) {
            // Clustered start-up is asynchronous. The callback completes the future or fails it
            // with the cause, and Async.blocking yields the Vertx that configure(Vertx) takes.
            configure(Async.blocking((Consumer<CompletableFuture<Vertx>>) future -> Vertx.clusteredVertx(vertxOptions, event -> {
                if (event.succeeded()) {
                    future.complete(event.result());
                } else {
                    future.completeExceptionally(event.cause());
                }
            })));
        } else {
            configure(Vertx.vertx(vertxOptions));
        }
    }

    /**
     * Makes every binding from the given Vertx. metricsOptions must name the same registry as the
     * Vertx's metrics options, which configure() ensures.
     */
    protected void configure(Vertx vertx) {
        if (vertxOptions.getMetricsOptions() != null) {
            // getOrCreate with the registry name that Vert.x's Dropwizard metrics uses yields that
            // same registry, and setDefault makes it the shared default. The registry is then
            // bound directly, wrapped in MetricsImpl, and exported to the Prometheus default
            // CollectorRegistry.
            MetricRegistry metricRegistry = SharedMetricRegistries.getOrCreate(metricsOptions.getRegistryName());
            SharedMetricRegistries.setDefault(metricsOptions.getRegistryName());
            Metrics metricInfoRegistry = new MetricsImpl(metricRegistry);
            bind(MetricRegistry.class).toInstance(metricRegistry);
            bind(Metrics.class).toInstance(metricInfoRegistry);
            // MetricsService is created lazily, once.
            bind(MetricsService.class).toProvider(() -> MetricsService.create(vertx)).in(Singleton.class);
            CollectorRegistry.defaultRegistry.register(new DropwizardMetricExports(metricRegistry, metricInfoRegistry));
        }

        // Exceptions not handled on a Vert.x context go to handleException, which only logs them.
        vertx.exceptionHandler(this::handleException);
        this.configUpdater = new ConfigService(config, vertx, configRetriever);
        bind(Vertx.class).toInstance(vertx);
        // These four bindings are unscoped and return the Vertx's own objects on each lookup.
        bind(EventBus.class).toProvider(vertx::eventBus);
        bind(FileSystem.class).toProvider(vertx::fileSystem);
        bind(SharedData.class).toProvider(vertx::sharedData);
        bind(EventLoopGroup.class).toProvider(vertx::nettyEventLoopGroup);
        bind(HttpServer.class).toProvider(() -> {
            // Config can switch SSL on but never off: if the options already have SSL set, the
            // result is true whatever http.server.ssl says. This mutates the options field, and
            // the Singleton scope makes it run once.
            httpServerOptions.setSsl(
                    httpServerOptions.isSsl() ||
                            config.get("http.server.ssl", Boolean.class).orElse(false)
            );
            return vertx.createHttpServer(httpServerOptions);
        }).in(Singleton.class);
        bind(HttpClient.class).toProvider(() -> {
            // The client follows the same rule, reading http.client.ssl.
            httpClientOptions.setSsl(
                    config.get("http.client.ssl", Boolean.class).orElse(false) ||
                            httpClientOptions.isSsl()
            );
            return vertx.createHttpClient(httpClientOptions);
        }).in(Singleton.class);
        // One shared worker pool is named by vertx.worker.name (default WorkExecutor) with
        // vertx.worker.poolSize threads (default 8). It is a singleton, so repeated lookups reuse
        // it.
        bind(WorkerExecutor.class).toProvider(() -> vertx.createSharedWorkerExecutor(
                config.get("vertx.worker.name", String.class).orElse("WorkExecutor"),
                config.get("vertx.worker.poolSize", Integer.class).orElse(8)
        )).in(Singleton.class);
        // Bridges Vert.x callbacks to CompletableFuture, so callers get one future type for both
        // execution modes.
        bind(Workers.class).toProvider(() -> new Workers() {
            @Override
            public <T> CompletableFuture<T> execute(Callable<T> runnable, boolean blocking) {
                CompletableFuture<T> promise = new CompletableFuture<>();
                // Blocking work runs on the bound WorkerExecutor, looked up through particle on
                // each call. An exception from the callable fails the blocking result, and the
                // returned future then completes exceptionally with its cause.
                if (blocking) {
                    particle.get(WorkerExecutor.class).executeBlocking(result -> {
                        try {
                            result.complete(runnable.call());
                        } catch (Exception ex) {
                            result.fail(ex);
                        }
                    }, event -> {
                        if (event.succeeded()) {
                            promise.complete((T) event.result());
                        } else {
                            promise.completeExceptionally(event.cause());
                        }
                    });
                } else {
                    // Non-blocking work runs on a Vert.x context, so the callable must not block;
                    // an exception it throws completes the future exceptionally.
                    vertx.runOnContext(event -> {
                        try {
                            promise.complete(runnable.call());
                        } catch (Exception ex) {
                            promise.completeExceptionally(ex);
                        }
                    });
                }
                return promise;
            }
        }).in(Singleton.class);
    }

    private void handleException(Throwable throwable) {
        log.error("Unhandled exception", throwable);
    }

    /**
     * Runs first among the Initialize listeners and needs configure(Vertx) to have created
     * configUpdater.
     */
    @Listener(value = Event.Type.Initialize, order = Listener.Order.First)
    public void init() {
        configUpdater.update();
    }

    @Listener(value = Event.Type.Shutdown, order = Listener.Order.First)
    public void destroy() {
        // The config service is closed before Vert.x. Closing Vert.x is asynchronous: its outcome
        // is only logged, and destroy returns before it finishes.
        configUpdater.close();
        log.info("Closing vertx");
        particle.get(Vertx.class).close(event -> {
            if (event.succeeded()) {
                log.info("Succeeded to close vertx");
            } else {
                log.error("Failed to close vertx", event.cause());
            }
        });
    }

    /**
     * Getters return the live options objects, so callers can adjust them in place before
     * configure runs.
     */
    public VertxOptions vertxOptions() {
        return vertxOptions;
    }

    /**
     * Setters replace an options object and only take effect if called before configure.
     */
    public VertxBundle vertxOptions(VertxOptions vertxOptions) {
        this.vertxOptions = vertxOptions;
        return this;
    }

    public DropwizardMetricsOptions metricsOptions() {
        return metricsOptions;
    }

    /**
     * Not used for Vert.x setup if vertxOptions already carries Dropwizard options, because
     * configure then overwrites this field with those.
     */
    public VertxBundle metricsOptions(DropwizardMetricsOptions metricsOptions) {
        this.metricsOptions = metricsOptions;
        return this;
    }

    public HttpClientOptions httpClientOptions() {
        return httpClientOptions;
    }

    public VertxBundle httpClientOptions(HttpClientOptions httpClientOptions) {
        this.httpClientOptions = httpClientOptions;
        return this;
    }

    public ConfigRetrieverOptions configRetriever() {
        return configRetriever;
    }

    public VertxBundle configRetriever(ConfigRetrieverOptions configRetriever) {
        this.configRetriever = configRetriever;
        return this;
    }

    public HttpServerOptions httpServerOptions() {
        return httpServerOptions;
    }

    public VertxBundle httpServerOptions(HttpServerOptions httpServerOptions) {
        this.httpServerOptions = httpServerOptions;
        return this;
    }
}

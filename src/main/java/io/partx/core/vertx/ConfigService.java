/*
 * Loads configuration through a Vert.x ConfigRetriever and hands it to the shared ConfigImpl,
 * which is registered as the retriever's change listener and also receives one initial load during
 * construction. update waits on Async.blocking for the retriever's result, so the constructor
 * returns only after that first configuration is delivered or an exception is thrown.
 */
package io.partx.core.vertx;

import io.partx.core.Config;
import io.partx.core.internal.ConfigImpl;
import io.partx.core.utils.Async;
import io.vertx.config.ConfigChange;
import io.vertx.config.ConfigRetriever;
import io.vertx.config.ConfigRetrieverOptions;
import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConfigService {
  private static final Logger log = LoggerFactory.getLogger(ConfigService.class);
  private ConfigRetriever configRetriever;
  private ConfigImpl config;

  ConfigService(Config config, Vertx vertx, ConfigRetrieverOptions retrieverOptions) {
    log.info("Initializing ConfigService");
    configRetriever = ConfigRetriever.create(vertx, retrieverOptions);
    // The cast requires the given Config to be a ConfigImpl, and listen needs it to accept
    // ConfigChange events.
    this.config = (ConfigImpl) config;
    configRetriever.listen(this.config);
    update();
  }


  void close() {
    log.info("Closing ConfigService");
    if (configRetriever != null) {
      configRetriever.close();
    }
  }

  void update() {
    Async.AsyncHandler<JsonObject> configLoader = handler -> configRetriever.getConfig(handler);
    AsyncResult<JsonObject> result = Async.blocking(configLoader);

    if (result.succeeded()) {
      // The previous configuration is always passed as empty, so each call presents the whole
      // result as a change from nothing.
      config.handle(new ConfigChange().setNewConfiguration(result.result()).setPreviousConfiguration(new JsonObject()));
    } else {
      log.error("Failed to get config", result.cause());
      throw new IllegalStateException("Failed to get config", result.cause());
    }
  }
}

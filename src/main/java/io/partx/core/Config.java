package io.partx.core;

import com.fasterxml.jackson.core.type.TypeReference;

import io.vertx.config.ConfigChange;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

import java.util.Optional;

/**
 * Configuration tree addressed by path strings. Setters return this instance so calls can be
 * chained.
 */
public interface Config {

    /**
     * Returns the whole merged tree that the path reads below resolve against.
     */
    JsonObject json();

    <T> Config set(String jsonPath, T value);

    <T> Config set(JsonObject jsonObject);

    <T> Optional<T> get(String jsonPath) throws ClassCastException;

    <T> Optional<T> get(String jsonPath, Class<T> typeClass);

    <T> Optional<T> get(String jsonPath, TypeReference<T> typeRef);

    <T> Config put(String jsonPath, T value);

    boolean contains(String jsonPath);

    /**
     * Registers a handler for configuration change notifications.
     */
    Config listen(Handler<ConfigChange> handler);

    static Config of(String yamlSource) {
        return null;
    }

    static Config of() {
        return of(null);
    }
}

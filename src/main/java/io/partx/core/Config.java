/*
 * Configuration held as a JSON tree and addressed by path strings, with typed reads, writes and
 * change listeners. The static of factories build a ConfigImpl and, when given YAML text, fill it
 * from that text.
 */
package io.partx.core;

import com.fasterxml.jackson.core.type.TypeReference;

import io.partx.core.internal.ConfigImpl;
import io.partx.core.utils.Yaml;
import io.vertx.config.ConfigChange;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.Optional;

public interface Config {

    JsonObject json();

    <T> Config set(String jsonPath, T value);

    <T> Config set(JsonObject jsonObject);

    <T> Optional<T> get(String jsonPath) throws ClassCastException;

    <T> Optional<T> get(String jsonPath, Class<T> typeClass);

    <T> Optional<T> get(String jsonPath, TypeReference<T> typeRef);

    <T> Config put(String jsonPath, T value);

    boolean contains(String jsonPath);

    Config listen(Handler<ConfigChange> handler);

    /**
     * Returns a config holding the tree of the YAML source; a null source gives an empty one.
     */
    static Config of(String yamlSource) {
        Config config = new ConfigImpl();
        // The YAML is decoded to a Map, wrapped as a JsonObject and applied through
        // set(JsonObject), so a null source gives an untouched empty config.
        return yamlSource == null ? config : config.set(new JsonObject(Yaml.decodeValue(yamlSource, Map.class)));
    }

    static Config of() {
        return of(null);
    }
}

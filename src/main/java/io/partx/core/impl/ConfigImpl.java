/*
 * Keeps config as two JSON layers: a static layer written by set and put, and a dynamic layer
 * replaced on each ConfigChange. Every read builds a fresh merged copy in which static values
 * override dynamic ones. handle swaps the dynamic layer and forwards a rebuilt change, holding
 * merged before and after views, to every registered listener.
 */
package io.partx.core.impl;

import com.fasterxml.jackson.core.type.TypeReference;

import io.partx.core.Config;
import io.partx.core.utils.JsonModifier;
import io.vertx.config.ConfigChange;
import io.vertx.core.Handler;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class ConfigImpl implements Config, Handler<ConfigChange> {

    private final JsonModifier staticJson = new JsonModifier(new JsonObject());
    private final List<Handler<ConfigChange>> listeners = new LinkedList<>();
    /**
     * Replaced as a whole by handle; volatile so readers on other threads see the newest object.
     */
    private volatile JsonObject dynamicJson = new JsonObject();

    @Override
    public JsonObject json() {
        // Deep merge into a copy: dynamic {a:{x:1,y:2}} with static {a:{x:3}} gives {a:{x:3,y:2}},
        // and dynamicJson itself stays unchanged.
        return dynamicJson.copy().mergeIn(staticJson.json(), true);
    }

    @Override
    public <T> Config set(String jsonPath, T value) {
        staticJson.set(jsonPath, value);
        return this;
    }

    @Override
    public Config set(JsonObject jsonObject) {
        staticJson.patch(jsonObject);
        return this;
    }

    @Override
    public <T> Optional<T> get(String jsonPath) {
        // The cast is unchecked, so a wrong T fails only where the caller uses the value.
        return new JsonModifier(json()).resolve(jsonPath).map(o -> (T) o);
    }

    @Override
    public <T> Optional<T> get(String jsonPath, Class<T> typeClass) {
        return new JsonModifier(json()).resolve(jsonPath, typeClass);
    }

    @Override
    public <T> Optional<T> get(String jsonPath, TypeReference<T> typeRef) {
        return new JsonModifier(json()).resolve(jsonPath, typeRef);
    }

    @Override
    public boolean contains(String jsonPath) {
        return new JsonModifier(json()).resolve(jsonPath).isPresent();
    }

    @Override
    public <T> Config put(String jsonPath, T value) {
        // Stored as its JSON form: a bean or map becomes an object, a scalar or list stays as
        // such.
        staticJson.put(jsonPath, Json.decodeValue(Json.encode(value)));
        return this;
    }

    @Override
    public Config listen(Handler<ConfigChange> handler) {
        listeners.add(handler);
        return this;
    }

    @Override
    public void handle(ConfigChange event) {
        ConfigChange configChange = new ConfigChange();
        // Captured before the swap, so listeners get merged views with static overrides, not the
        // raw event's configurations.
        configChange.setPreviousConfiguration(json());
        // Copied so later edits to the event's object do not reach this config.
        this.dynamicJson = event.getNewConfiguration().copy();
        configChange.setNewConfiguration(json());
        listeners.forEach(listener -> listener.handle(configChange));
    }

}

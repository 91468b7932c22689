/*
 * Config built from two layers: a static tree changed by set and put, and a dynamic tree replaced
 * whole by each ConfigChange it handles. Every read merges the two and resolves the path on that
 * merged copy, so reads never change either layer.
 */
package io.partx.core.internal;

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

    private volatile JsonObject dynamicJson = new JsonObject();

    @Override
    public JsonObject json() {
        // Deep merge with static over dynamic: dynamic {a:{x:1,y:2}} and static {a:{x:3}} give
        // {a:{x:3,y:2}}.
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
        // The cast to T is unchecked, so a wrong T fails with ClassCastException where the caller
        // uses the value.
        return new JsonModifier(json()).<T>resolve(jsonPath).map(o -> (T) o);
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
        // encode the value to json so it is stored as plain json: an object, array or basic value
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
        // The previous snapshot must be taken before dynamicJson is replaced; both snapshots
        // include the static layer.
        ConfigChange configChange = new ConfigChange();
        configChange.setPreviousConfiguration(json());
        // Copied so later changes to the event's tree do not reach this config; volatile lets
        // other threads see the new tree.
        dynamicJson = event.getNewConfiguration().copy();
        configChange.setNewConfiguration(json());
        listeners.forEach(listener -> listener.handle(configChange));
    }
}

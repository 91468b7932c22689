/*
 * Fluent setup for an application: configuration values, providers and modules are added by
 * chained calls, then run produces the Particle. name and define are the entry points, each
 * returning a new PartxImpl.
 */
package io.partx.core;

import com.google.inject.Module;
import com.google.inject.Provider;

import io.partx.core.internal.PartxImpl;
import io.vertx.core.json.JsonObject;

public interface Partx {

    Partx set(JsonObject json);

    <T> Partx set(String jsonPath, T value);

    <T> Partx put(String jsonPath, T value);

    <T> Partx use(Class<T> type, Provider<T> provider);

    <T> Partx use(String identifier, Class<T> type, Provider<T> provider);

    Partx use(Module... module);

    Partx use(Class<?>... module);

    Partx use(Object... module);

    Particle run();

    Particle run(String[] args);

    Particle run(Class<?>... module);

    /**
     * Only the name is set, so version stays null and startTime is the moment of this call.
     */
    static Partx name(String name) {
        return new PartxImpl(Metadata.builder().name(name).build());
    }

    static Partx define(Metadata metadata) {
        return new PartxImpl(metadata);
    }
}

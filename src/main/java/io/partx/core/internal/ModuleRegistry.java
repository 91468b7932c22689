/*
 * Internal registry view: stores objects under a class key and returns them per key or all at
 * once; create returns the multimap-backed implementation.
 */
package io.partx.core.internal;

import com.google.common.collect.Multimap;

import java.util.List;

/**
 * 用来注册的facet
 */
public interface ModuleRegistry extends io.partx.core.ModuleRegistry {
    <T> void register(Class<T> type, T obj);

    <T> List<T> get(Class<T> type);

    Multimap<Class<?>, Object> getAll();

    static ModuleRegistry create() {
        return new ModuleRegistryImpl();
    }
}

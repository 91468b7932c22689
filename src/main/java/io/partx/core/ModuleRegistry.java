package io.partx.core;

import com.google.common.collect.Multimap;

import io.partx.core.impl.ModuleRegistryImpl;

import java.util.List;

/**
 * Application module registry
 */
public interface ModuleRegistry {

    /**
     * Register an instance
     *
     * @param type     register type
     * @param instance instance object
     * @param <T>      instance type
     */
    <T> void register(Class<T> type, T instance);

    /**
     * Get instances by type
     *
     * @param type type
     * @param <T>  type
     * @return all instances
     */
    <T> List<T> get(Class<T> type);

    /**
     * Get all instances
     *
     * @return all instances
     */
    Multimap<Class<?>, Object> getAll();

    /**
     * Factory, so callers depend only on the interface; each call builds a separate
     * ModuleRegistryImpl.
     */
    static ModuleRegistry create() {
        return new ModuleRegistryImpl();
    }

}

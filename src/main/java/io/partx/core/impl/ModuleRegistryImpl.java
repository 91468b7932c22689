/*
 * Stores registered objects in a multimap keyed by their registration class. LinkedListMultimap
 * keeps duplicates and insertion order per key. get returns a freshly built list for one key, and
 * getAll exposes the live multimap itself.
 */
package io.partx.core.impl;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import io.partx.core.ModuleRegistry;

import java.util.List;
import java.util.stream.Collectors;

public class ModuleRegistryImpl implements ModuleRegistry {
    private final Multimap<Class<?>, Object> facets = LinkedListMultimap.create();

    @Override
    public <T> void register(Class<T> type, T instance) {
        facets.put(type, instance);
    }

    @Override
    public <T> List<T> get(Class<T> type) {
        return facets.get(type).stream()
                .map(o -> (T) o)
                .collect(Collectors.toList());
    }

    @Override
    public Multimap<Class<?>, Object> getAll() {
        return facets;
    }
}

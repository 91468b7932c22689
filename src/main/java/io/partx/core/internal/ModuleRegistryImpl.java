/*
 * Keeps registered objects in one insertion-ordered multimap keyed by class, allowing duplicates.
 */
package io.partx.core.internal;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 可注册的facet
 */
public class ModuleRegistryImpl implements ModuleRegistry {
    private final Multimap<Class<?>, Object> facets = LinkedListMultimap.create();

    @Override
    public <T> void register(Class<T> type, T obj) {
        facets.put(type, obj);
    }

    @Override
    public <T> List<T> get(Class<T> type) {
        // Returns a separate list, so changes to it do not reach the registry, whereas getAll
        // exposes the live multimap.
        return facets.get(type).stream().map(o -> (T) o).collect(Collectors.toList());
    }

    @Override
    public Multimap<Class<?>, Object> getAll() {
        return facets;
    }
}

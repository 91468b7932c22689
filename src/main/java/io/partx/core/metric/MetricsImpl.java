/*
 * Registers Dropwizard metrics under keys built from a name plus its sorted tags, and keeps a map
 * from each key back to that name and tags, which the exporter reads through tagged. Registration,
 * retagging and get-or-create all synchronize on the instance. The registry is written before the
 * map, so the map only gets keys that registered.
 */
package io.partx.core.metric;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Keeps each metric in the Dropwizard registry under a key made of its name and tags, e.g.
 * "http.request.stats{method=GET, path=/}", and remembers what each key stands for.
 */
public class MetricsImpl implements Metrics {

    private final MetricRegistry registry;

    private final Map<String, Tagged> tagged = new ConcurrentHashMap<>();

    public MetricsImpl(MetricRegistry registry) {
        this.registry = registry;
    }

    private static String key(String name, Map<String, String> tags) {
        // Sorting through TreeMap makes the key independent of the caller's map order: tags
        // {path=/, method=GET} give "http.request.stats{method=GET, path=/}", while empty tags
        // give the bare name.
        return tags.isEmpty() ? name : name + new TreeMap<>(tags);
    }

    @Override
    public synchronized void metric(Metric metric, String name, Map<String, String> tags) {
        String key = key(name, tags);
        // Dropwizard's register throws IllegalArgumentException when the key is already taken,
        // before the map is touched.
        registry.register(key, metric);
        tagged.put(key, new Tagged(name, tags));
    }

    @Override
    public synchronized void metric(Metric metric, Map<String, String> tags) {
        // Finds the metric by identity among the known keys, so an equal but distinct metric
        // object is not found.
        String key = tagged.keySet().stream()
                .filter(k -> registry.getMetrics().get(k) == metric)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Metric not registered: " + metric));
        registry.remove(key);
        // Keeps the old name and replaces only the tags.
        metric(metric, tagged.remove(key).getName(), tags);
    }

    @Override
    public <T extends Metric> T metric(Supplier<T> supplier, String name) {
        return metric(supplier, name, Collections.emptyMap());
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Metric> T metric(Supplier<T> supplier, String name, Map<String, String> tags) {
        String key = key(name, tags);
        // The unchecked cast assumes the caller asks for the same metric type that was stored
        // under this key.
        T metric = tagged.containsKey(key) ? (T) registry.getMetrics().get(key) : null;
        if (metric == null) {
            metric = supplier.get();
            metric(metric, name, tags);
        }
        return metric;
    }

    @Override
    public Tagged tagged(String key) {
        // An unknown key, such as one registered directly in the registry, exports under the key
        // itself with no tags.
        return tagged.getOrDefault(key, new Tagged(key, Collections.emptyMap()));
    }
}

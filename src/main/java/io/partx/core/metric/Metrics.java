package io.partx.core.metric;

import com.codahale.metrics.Metric;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Metrics registered under a name and tags. The same name with other tags is another metric.
 */
public interface Metrics {

    /**
     * Registers a metric under a name with tags.
     */
    void metric(Metric metric, String name, Map<String, String> tags);

    /**
     * Sets the tags of a metric already registered.
     */
    void metric(Metric metric, Map<String, String> tags);

    /**
     * Returns the metric registered under the name without tags, made by the supplier the first time.
     */
    <T extends Metric> T metric(Supplier<T> supplier, String name);

    /**
     * Returns the metric registered under the name and tags, made by the supplier the first time.
     */
    <T extends Metric> T metric(Supplier<T> supplier, String name, Map<String, String> tags);

    /**
     * Returns the name and tags that a key of the underlying registry stands for.
     */
    Tagged tagged(String key);

    /**
     * A metric name with its tags.
     */
    class Tagged {
        private final String name;
        private final Map<String, String> tags;

        public Tagged(String name, Map<String, String> tags) {
            this.name = name;
            this.tags = tags;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getTags() {
            return tags;
        }
    }
}

/*
 * Exports a Dropwizard registry to Prometheus, with each sample renamed and labelled from what
 * Metrics knows about its registry key. At collection the exporter reads metrics through
 * BooleanGauges. BooleanGauges hands over counters, histograms, meters and timers straight from
 * the wrapped registry, and rewraps each gauge so that an AtomicBoolean value comes out as a
 * Boolean. Each sample then goes through the builder lambda, which splits the key into a name and
 * tags by calling Metrics.tagged.
 */
package io.partx.core.metric;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.dropwizard.samplebuilder.DefaultSampleBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Prometheus collector of a Dropwizard registry: each metric is named by its name in {@link Metrics}
 * and labelled with its tags.
 */
public class DropwizardMetricExports extends DropwizardExports {

    /**
     * One builder, shared by every sample; the lambda only changes the name and labels it is
     * given.
     */
    private static final DefaultSampleBuilder SAMPLE_BUILDER = new DefaultSampleBuilder();

    public DropwizardMetricExports(MetricRegistry registry, Metrics metrics) {
        // The registry key arrives as the Dropwizard name. For example,
        // "http.request.stats{method=GET, path=/}" becomes the name http.request.stats with labels
        // method=GET and path=/, placed ahead of labels the exporter adds itself, such as
        // quantile.
        super(new BooleanGauges(registry), (key, suffix, labelNames, labelValues, value) -> {
            Metrics.Tagged tagged = metrics.tagged(key);
            List<String> names = new ArrayList<>(tagged.getTags().keySet());
            List<String> values = new ArrayList<>(tagged.getTags().values());
            names.addAll(labelNames);
            values.addAll(labelValues);
            return SAMPLE_BUILDER.createSample(tagged.getName(), suffix, names, values, value);
        });
    }

    /**
     * The registry as it is exported, with the value of a gauge over an AtomicBoolean read as a
     * Boolean.
     */
    private static class BooleanGauges extends MetricRegistry {
        /**
         * The real registry; the shown code never registers anything in this subclass's own
         * inherited storage and reads only through the overridden getters.
         */
        private final MetricRegistry registry;

        private BooleanGauges(MetricRegistry registry) {
            this.registry = registry;
        }

        @Override
        @SuppressWarnings("rawtypes")
        public SortedMap<String, Gauge> getGauges(MetricFilter filter) {
            SortedMap<String, Gauge> gauges = new TreeMap<>();
            // A fresh map and fresh wrapping gauges are built on every call, so each read reaches
            // the current gauge and gauges added later appear at the next collection.
            registry.getGauges(filter).forEach((key, gauge) -> gauges.put(key, () -> {
                Object value = gauge.getValue();
                return value instanceof AtomicBoolean ? ((AtomicBoolean) value).get() : value;
            }));
            return gauges;
        }

        @Override
        public SortedMap<String, Counter> getCounters(MetricFilter filter) {
            return registry.getCounters(filter);
        }

        @Override
        public SortedMap<String, Histogram> getHistograms(MetricFilter filter) {
            return registry.getHistograms(filter);
        }

        @Override
        public SortedMap<String, Meter> getMeters(MetricFilter filter) {
            return registry.getMeters(filter);
        }

        @Override
        public SortedMap<String, Timer> getTimers(MetricFilter filter) {
            return registry.getTimers(filter);
        }
    }
}

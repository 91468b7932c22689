/*
 * Holds one metric registration built by the @Metric injector: a name, a supplier for the metric
 * and the member it came from. When Guice injects members into it, register injects the supplier,
 * calls it once, requires a non-null result and adds that metric to Metrics under the name with an
 * empty LinkedHashMap.
 */
package io.partx.core.internal;

import com.codahale.metrics.Metric;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Injector;

import io.partx.core.metric.Metrics;

import java.beans.ConstructorProperties;
import java.util.LinkedHashMap;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"name", "getter", "origin"})}))
@NoArgsConstructor
public class MetricHandler {
    @Getter
    private String name;
    @Getter
    @JsonIgnore
    private Supplier<? extends Metric> getter;
    @Getter
    @JsonIgnore
    private Object origin;

    @Inject
    public void register(Injector injector, Metrics metrics) {
        Preconditions.checkNotNull(name);
        injector.injectMembers(getter);
        Metric metric = getter.get();
        Preconditions.checkNotNull(metric, name + " on " + origin + " is not initialized");
        metrics.metric(metric, name, new LinkedHashMap<>());
    }
}

/*
 * Describes one configured property: its name, system-property and environment keys, default,
 * initial value and type, plus updater and resetter runnables that Jackson skips. Guice calls init
 * when it injects this object, and init then injects both runnables' members.
 */
package io.partx.core.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.Injector;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ConfigHandler {
    private String name;
    private String sys;
    private String env;
    private String defaultValue;
    private Object initialValue;
    private Class<?> type;

    @JsonIgnore
    private Runnable updater;

    @JsonIgnore
    private Runnable resetter;

    @Inject
    public void init(Injector injector) {
        injector.injectMembers(updater);
        injector.injectMembers(resetter);
    }
}

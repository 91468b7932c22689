/*
 * Holds one config entry: its config name, system-property and environment-variable names, a
 * fallback default, its initial value and type, and two callbacks. When Guice injects the handler,
 * init member-injects both callbacks so they can use injected fields.
 */
package io.partx.core.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class ConfigHandler {

    private String name;
    private String sys;
    private String env;
    private String defaultValue;
    private Object initialValue;
    private Class<?> type;
    /**
     * Excluded from JSON output, like resetter, so serializing a handler emits only its data
     * fields.
     */
    @JsonIgnore
    private Runnable updater;
    @JsonIgnore
    private Runnable resetter;

    /**
     * ConstructorProperties maps property names to constructor arguments in order, so bean-aware
     * tools can build a handler through this constructor.
     */
    @Builder
    @ConstructorProperties({"name", "sys", "env", "defaultValue", "initialValue", "type", "updater", "resetter"})
    public ConfigHandler(String name, String sys, String env, String defaultValue, Object initialValue, Class<?> type,
            Runnable updater, Runnable resetter) {
        this.name = name;
        this.sys = sys;
        this.env = env;
        this.defaultValue = defaultValue;
        this.initialValue = initialValue;
        this.type = type;
        this.updater = updater;
        this.resetter = resetter;
    }

    @Inject
    public void init(Injector injector) {
        // Both callbacks get injected here, before any of them is run.
        injector.injectMembers(this.updater);
        injector.injectMembers(this.resetter);
    }

}

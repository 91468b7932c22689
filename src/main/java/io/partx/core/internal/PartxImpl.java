package io.partx.core.internal;

import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

import io.partx.core.Config;
import io.partx.core.Metadata;
import io.partx.core.Particle;
import io.partx.core.Partx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application
 *
 */
public class PartxImpl implements Partx {

    private static final Logger log = LoggerFactory.getLogger(PartxImpl.class);

    private final List<Module> requiredModules = new ArrayList<>();

    private final List<Class<?>> managedTypes = new ArrayList<>();

    private final List<Object> managedPojos = new ArrayList<>();

    private final List<Consumer<Binder>> extensions = new ArrayList<>();

    /**
     * Particle project metadata
     */
    private final Metadata metadata;

    /**
     * Particle configurations
     */
    private final Config config = new ConfigImpl();


    public PartxImpl(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Set runtime config from json config json
     * @return this
     */
    @Override
    public Partx set(JsonObject config) {
        this.config.set(config);
        return this;
    }

    /**
     * Set config value by a JsonPath expression
     * @param key   JsonPath key
     * @param value typed config value
     * @return this
     */
    @Override
    public <T> Partx set(String key, T value) {
        this.config.set(key, value);
        return this;
    }

    /**
     * Put a config value
     * @param key   setting key
     * @param value setting value, support basic type
     * @return this
     */
    @Override
    public <T> Partx put(String key, T value) {
        this.config.put(key, value);
        return this;
    }

    @Override
    public <T> Partx use(Class<T> type, Provider<T> provider) {
        // Singleton scope: the provider is called at most once per injector, and every injection
        // of this type shares the result.
        extensions.add(binder -> binder.bind(type).toProvider(provider).in(Singleton.class));
        return this;
    }

    @Override
    public <T> Partx use(String name, Class<T> type, Provider<T> provider) {
        // No scope here, unlike the unnamed binding, so the provider is called again for each
        // injection of the named type.
        extensions.add(binder -> binder.bind(type).annotatedWith(Names.named(name)).toProvider(provider));
        return this;
    }

    /**
     * Append modules after services/packages
     *
     * @param modules modules
     * @return Application
     */
    @Override
    public Partx use(Module... modules) {
        // A null array is ignored; null elements inside it are still added.
        if (modules != null) {
            this.requiredModules.addAll(Arrays.asList(modules));
        }
        return this;
    }

    /**
     * Append services, scan priority then appended modules
     *
     * @param services services class
     * @return Application
     */
    @Override
    public Partx use(Class<?>... services) {
        if(services != null) {
            this.managedTypes.addAll(Arrays.asList(services));
        }
        return this;
    }

    /**
     * Append instances, scan priority then appended services, packages and modules
     *
     * @param instances managed instances
     * @return Application
     */
    @Override
    public Partx use(Object... instances) {
        if(instances != null) {
            for (var instance : instances) {
                if (instance instanceof Module) {
                    // The casts select the typed overload, so each element lands in the list
                    // matching its runtime type.
                    use((Module)instance);
                } else if(instance instanceof Class) {
                    use((Class<?>)instance);
                } else if(instance instanceof String) {
                    use(instance);
                } else {
                    // Anything that is not a module, class or string is kept as a ready-made
                    // managed instance.
                    this.managedPojos.add(instance);
                }
            }
        }
        return this;
    }


    /**
     * Run application
     *
     * @return Particle instance
     */
    @Override
    public Particle run(Class<?>... services) {
        use(services);
        return run();
    }

    @Override
    public Particle run() {
        // Added at run time so that every use(type, provider) call made before run() is included;
        // the lambdas execute only when the injector configures this module.
        requiredModules.add(new AbstractModule() {
            @Override
            protected void configure() {
                extensions.forEach(ext -> ext.accept(binder()));
            }
        });
        // The context is created before its module context so the root module can bind Particle to
        // this very instance; Config is bound to the same object the context holds.
        var context = new ParticleImpl(metadata, config);
        context.init(new ModuleContext.Builder()
                .root(Collections.singletonList(new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(Particle.class).toInstance(context);
                        bind(Config.class).toInstance(config);
                    }
                }))
                .modules(requiredModules)
                .classes(managedTypes)
                .objects(this.managedPojos)
                .build());
        // start() needs the injector, so it must follow init().
        context.start();
        return context;
    }


    /**
     * Run application with args
     *
     * @param args main args
     * @return Particle instance
     */
    @Override
    public Particle run(String[] args) {
        // The arguments are not read; this behaves like run().
        return run();
    }


    /**
     * Returns the live list; changes made through it affect the next run().
     */
    public List<Module> getRequiredModules() {
        return requiredModules;
    }

    public List<Class<?>> getManagedTypes() {
        return managedTypes;
    }

}

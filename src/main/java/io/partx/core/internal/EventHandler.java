package io.partx.core.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.Injector;

import io.partx.core.Event;
import io.partx.core.EventListener;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Set;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class EventHandler {

    private Set<Event.Type> type;
    private Set<Class<?>> expect;

    @JsonIgnore
    private Object instance;

    @JsonIgnore
    private EventListener listener;

    private int order;

    /**
     * Guice calls this after construction. Only the listener's fields are injected, not the
     * instance's: a class-level listener is the instance, and injecting it again would register it
     * again.
     */
    @Inject
    public void init(Injector injector) {
        if (listener != instance) {
            injector.injectMembers(listener);
        }
    }

}

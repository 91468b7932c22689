/*
 * Describes one event subscription: the event types and expected classes it matches, the owning
 * instance, the listener to invoke, and its order. Guice fills the listener's members only when it
 * is a separate object from the instance.
 */
package io.partx.core.impl;

import com.google.inject.Inject;
import com.google.inject.Injector;

import io.partx.core.Event;
import io.partx.core.EventListener;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class EventHandler {

    private Set<Event.Type> type;
    private Set<Class<?>> expect;
    private Object instance;
    /**
     * May be the instance itself or a separate object; init treats the two cases differently.
     */
    private EventListener listener;
    private int order;

    @Builder
    @ConstructorProperties({"type", "expect", "instance", "listener", "order"})
    public EventHandler(Set<Event.Type> type, Set<Class<?>> expect, Object instance, EventListener listener, int order) {
        this.type = type;
        this.expect = expect;
        this.instance = instance;
        this.listener = listener;
        this.order = order;
    }

    /**
     * Guice calls this after construction and injects members into the listener, unless the
     * listener is the instance itself, which Guice has injected already.
     */
    @Inject
    public void init(Injector injector) {
        // Reference comparison, not equals: a separate listener that merely equals the instance
        // still gets member-injected.
        if (listener != instance) {
            injector.injectMembers(listener);
        }
    }

}

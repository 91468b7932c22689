/*
 * Callback for Event delivery, extending the standard java.util.EventListener marker.
 */
package io.partx.core;

public interface EventListener extends java.util.EventListener {
    void onEvent(Event event);
}

package io.partx.core;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Partx Application Context
 */
public interface Context {

    /**
     * Describes this application; the values come from the implementation.
     */
    Metadata metadata();

    /**
     * Get module bean by type
     *
     * @param type bean type
     * @param <T>  bean type
     * @return bean instance
     */
    <T> T get(Class<T> type);

    /**
     * Run on event loop non-blocking.
     *
     * @param runnable task to run
     * @param <T>      result type
     * @return result future
     */
    default <T> CompletableFuture<T> run(Callable<T> runnable) {
        // Same as run(runnable, false): the task is handed over as non-blocking.
        return run(runnable, false);
    }

    /**
     * Run on event loop.
     *
     * @param runnable task to run
     * @param blocking is blocking async task
     * @param <T>      result type
     * @return result future
     */
    <T> CompletableFuture<T> run(Callable<T> runnable, boolean blocking);

    /**
     * Send a context event to context.
     *
     * @param event event
     */
    void notify(Event event);

    /**
     * Send a failure event to context.
     *
     * @param event failure event
     */
    default void fail(Throwable event) {
        // Wraps the throwable in a Failure event, so failures go through the same notify path as
        // every other event.
        notify(Event.builder().type(Event.Type.Failure).cause(event).build());
    }

    /**
     * Start context, this method will send {@link Event.Type#Start} to context.
     */
    void start();

    /**
     * Stop context, this method will send {@link Event.Type#Shutdown} to context.
     */
    default void stop() {
        // Only sends Shutdown; whatever is released on stop is left to the listeners of that
        // event.
        this.notify(Event.Shutdown);
    }

}

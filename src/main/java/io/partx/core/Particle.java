/*
 * Handle to a running application: metadata, typed lookup, task running and event notification.
 * Its default methods reduce to other calls: run without a flag is non-blocking, fail wraps the
 * throwable in a Failure event and stop sends the shared Shutdown constant.
 */
package io.partx.core;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public interface Particle {

    Metadata metadata();

    <T> T get(Class<T> aClass);

    default <T> CompletableFuture<T> run(Callable<T> runnable) {
        return run(runnable, false);
    }

    <T> CompletableFuture<T> run(Callable<T> runnable, boolean isBlocking);

    void notify(Event event);

    default void fail(Throwable event) {
        notify(Event.builder().type(Event.Type.Failure).cause(event).build());
    }

    void start();

    default void stop() {
        notify(Event.Shutdown);
    }
}

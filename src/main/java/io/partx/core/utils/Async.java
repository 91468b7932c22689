/*
 * Turns asynchronous work into blocking calls on the calling thread. Most variants create a
 * CompletableFuture, give its completion to the async code (a caller-supplied consumer, a
 * handler-taking call or a Vert.x Future's handler) and then wait on it without a timeout.
 * Interruption or failure of that wait is rethrown as IllegalStateException. The condition variant
 * instead runs a polling loop on another thread and bounds the wait with a timeout.
 */
package io.partx.core.utils;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface Async {

    static void blocking(Supplier<Boolean> condition) {
        // Defaults: check every 10 ms and give up after 1 minute.
        blocking(condition, 10, 1, TimeUnit.MINUTES);
    }

    // Polls the condition every checkMs milliseconds until it holds or the timeout elapses.
    static void blocking(Supplier<Boolean> condition, long checkMs, long timeout, TimeUnit timeUnit) {
        AtomicBoolean done = new AtomicBoolean();
        try {
            CompletableFuture.runAsync(() -> {
                // The done flag lets the finally block stop this loop; without it a timed-out
                // poller would keep sleeping and calling the condition forever.
                while (!done.get() && !condition.get()) {
                    try {
                        Thread.sleep(checkMs);
                    } catch (InterruptedException e) {
                        // This surfaces through get as an ExecutionException, which is wrapped
                        // once more below.
                        throw new IllegalStateException(e);
                    }
                }
            }).get(timeout, timeUnit);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new IllegalStateException(e);
        } finally {
            // Ends the polling task once the wait is over, also after a timeout.
            done.set(true);
        }
    }

    static <T> T blocking(Consumer<CompletableFuture<T>> consumer) {
        CompletableFuture<T> completableFuture = new CompletableFuture<>();
        // The consumer must complete or fail the future, or get blocks forever; a failure arrives
        // as ExecutionException.
        consumer.accept(completableFuture);
        try {
            return completableFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> AsyncResult<T> blocking(AsyncHandler<T> resultHandler) {
        CompletableFuture<AsyncResult<T>> completableFuture = new CompletableFuture<>();
        // A failed operation comes back as a failed AsyncResult rather than an exception; only
        // problems with the wait itself throw.
        resultHandler.get(completableFuture::complete);
        try {
            return completableFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> AsyncResult<T> blocking(Future<T> future) {
        CompletableFuture<AsyncResult<T>> completableFuture = new CompletableFuture<>();
        future.setHandler(completableFuture::complete);
        try {
            return completableFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shape of a call that reports its outcome through a result handler, so such a call can be
     * passed to blocking as a lambda or method reference.
     */
    @FunctionalInterface
    interface AsyncHandler<T> {

        void get(Handler<AsyncResult<T>> handler);
    }
}

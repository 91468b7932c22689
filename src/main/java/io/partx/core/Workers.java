package io.partx.core;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Worker executor
 */
public interface Workers {

    /**
     * Run task on event loop
     *
     * @param runnable task
     * @param blocking is blocking task
     * @param <T>      result type
     * @return result future
     */
    <T> CompletableFuture<T> execute(Callable<T> runnable, boolean blocking);

}

package io.partx.core.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Worker pool executor
 *
 */
public interface Workers {

    /**
     * Run task
     *
     * @param runnable task to run
     * @param blocking support blocking
     * @return async future
     */
    <T> CompletableFuture<T> execute(Callable<T> runnable, boolean blocking);

}

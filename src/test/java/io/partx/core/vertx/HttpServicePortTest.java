/*
 * Checks that a port already in use is reported as a Failure event and not lost. A loopback socket
 * holds a port, and the app is started on that same port. The Failures listener then completes a
 * shared future with the cause, which the test waits on.
 */
package io.partx.core.vertx;

import static io.partx.core.TestApps.app;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.partx.core.Event;
import io.partx.core.Particle;
import io.partx.core.annotation.Listener;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HttpServicePortTest {

    static final CompletableFuture<Throwable> failure = new CompletableFuture<>();

    public static class Failures {
        @Listener(Event.Type.Failure)
        public void failed(Throwable cause) {
            failure.complete(cause);
        }
    }

    @Test
    void bindFailureReachesFailureListener() throws Exception {
        try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Particle particle = app("held-port", held.getLocalPort())
                    .use(new VertxBundle(), new VertxWebBundle())
                    .run(HttpService.class, Failures.class);
            // Waits up to ten seconds; if no failure arrives, the get times out and the test
            // fails.
            Throwable cause = failure.get(10, TimeUnit.SECONDS);
            assertTrue(cause instanceof BindException, String.valueOf(cause));
            particle.stop();
        }
    }
}

package io.partx.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Starts test applications on free loopback ports and sends them requests.
 */
public final class TestApps {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private TestApps() {
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An application whose HttpService listens on 127.0.0.1 at the port.
     */
    public static Partx app(String name, int port) {
        return Partx.name(name).set("http.server.ip", "127.0.0.1").set("http.server.port", port);
    }

    public static HttpRequest.Builder request(int port, String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).timeout(Duration.ofSeconds(10));
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) {
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static HttpResponse<String> get(int port, String path) {
        return send(request(port, path));
    }

    /**
     * Waits up to ten seconds for the server at the port to answer.
     */
    public static void awaitUp(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                get(port, "/");
                return;
            } catch (UncheckedIOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("No server on port " + port);
    }

    /**
     * Runs the main of the class in a JVM of its own with a file to write, stops that JVM with a
     * signal once it printed "started", and gives what the file holds then.
     */
    public static String stopWithSignal(Class<?> main) throws Exception {
        Path file = Files.createTempFile("stopped", ".txt");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName(), file.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            if (!"started".equals(out.readLine())) {
                throw new IllegalStateException("Not started: " + main);
            }
            process.destroy();
            process.waitFor(30, TimeUnit.SECONDS);
        }
        return Files.readString(file);
    }
}

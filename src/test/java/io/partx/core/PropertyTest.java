/*
 * Checks where @Property values come from and that they follow a watched config file. Before
 * running Settings, the particle gets p.code in code, a system property and a YAML file. The
 * ordered tests first read the initial values, then rewrite the file and wait for the change.
 */
package io.partx.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.partx.core.annotation.Property;
import io.partx.core.vertx.VertxBundle;
import io.vertx.config.ConfigRetrieverOptions;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PropertyTest {

    @TempDir
    static Path dir;
    static Path file;
    static Particle particle;

    public static class Settings {
        /**
         * Both the code value 5 and the system property 42 exist; the code value wins, giving 5.
         */
        @Property(value = "p.code", sys = "partx.test.sys", defaultValue = "1")
        int fromCode;

        /**
         * There is no config value at first, so the system property 42 is used; once the file adds
         * p.sys: 7, the file value wins.
         */
        @Property(value = "p.sys", sys = "partx.test.sys", defaultValue = "1")
        int fromSystem;

        /**
         * The system property is unset, so the default text "true" is converted to the boolean.
         */
        @Property(value = "p.default", sys = "partx.test.unset", defaultValue = "true")
        boolean fromDefault;

        /**
         * Volatile because the setter is called from the framework while the test thread polls the
         * field.
         */
        volatile String fileName;

        @Property("file.name")
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        file = Files.writeString(dir.resolve("app.yaml"), "file:\n  name: first\n");
        System.setProperty("partx.test.sys", "42");
        // A scan period of 100 ms makes the retriever re-read the file often enough for the second
        // test.
        particle = Partx.name("properties")
                .set("p.code", 5)
                .use(new VertxBundle()
                        .configRetriever(new ConfigRetrieverOptions().setScanPeriod(100))
                        .configFile(file.toString()))
                .run(Settings.class);
    }

    @AfterAll
    static void stop() {
        particle.stop();
    }

    @Test
    @Order(1)
    void takesConfigThenSystemPropertyThenDefault() {
        Settings settings = particle.get(Settings.class);
        assertEquals(5, settings.fromCode);
        assertEquals(42, settings.fromSystem);
        assertEquals(true, settings.fromDefault);
        assertEquals("first", settings.fileName);
    }

    @Test
    @Order(2)
    void followsChangesOfTheConfigFile() throws Exception {
        Files.writeString(file, "file:\n  name: second\np:\n  sys: 7\n");
        Settings settings = particle.get(Settings.class);
        // Polls up to 100 times at 100 ms each, about ten seconds, for the rewrite to be picked
        // up.
        for (int i = 0; i < 100 && !"second".equals(settings.fileName); i++) {
            Thread.sleep(100);
        }
        assertEquals("second", settings.fileName);
        assertEquals(7, settings.fromSystem);
    }
}

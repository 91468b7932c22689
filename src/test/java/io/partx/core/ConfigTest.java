/*
 * Checks Config through its public calls: parsing YAML, reading and writing dotted paths, typed
 * reads, values set in code winning over loaded ones, and the extension check of
 * VertxBundle.configFile.
 */
package io.partx.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import io.partx.core.vertx.VertxBundle;
import io.vertx.config.ConfigChange;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ConfigTest {

    /**
     * Public fields let the typed read bind port from the server subtree.
     */
    public static class Server {
        public String host;
        public int port;
    }

    @Test
    void ofReadsYamlAndNullGivesEmpty() {
        assertEquals(Optional.of(1), Config.of("a:\n  b: 1").get("a.b"));
        assertEquals(new JsonObject(), Config.of().json());
    }

    @Test
    void setPutGetAndContains() {
        // The second set merges port into the server object made by the first instead of replacing
        // it, as the assertion on the whole server map shows; put then stores a List as a
        // JsonArray and a Map as a JsonObject.
        Config config = Config.of()
                .set("server.host", "localhost")
                .set(new JsonObject().put("server", new JsonObject().put("port", 80)))
                .put("count", 5)
                .put("names", List.of("a", "b"))
                .put("bean", Map.of("x", 1));

        assertEquals(Optional.of("localhost"), config.get("server.host"));
        assertEquals(80, config.get("server", Server.class).get().port);
        assertEquals(Map.of("host", "localhost", "port", 80),
                config.get("server", new TypeReference<Map<String, Object>>() { }).get());
        assertEquals(Optional.of(5), config.get("count"));
        assertEquals(Optional.of(new JsonArray().add("a").add("b")), config.get("names"));
        assertEquals(Optional.of(new JsonObject().put("x", 1)), config.get("bean"));
        assertTrue(config.contains("server.port"));
        assertFalse(config.contains("server.missing"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void codeValuesWinOverLoadedOnesAndListenersSeeBothTrees() {
        Config config = Config.of("a: 1\nb: 2");
        List<ConfigChange> changes = new ArrayList<>();
        // Config is also a Handler of ConfigChange, which is how loaded configuration reaches it
        // below.
        config.listen(changes::add);

        ((Handler<ConfigChange>) config).handle(new ConfigChange()
                .setNewConfiguration(new JsonObject().put("a", 10).put("c", 3)));

        // The loaded a=10 loses to the a=1 given to Config.of, while the new key c is still added.
        assertEquals(new JsonObject().put("a", 1).put("b", 2).put("c", 3), config.json());
        assertEquals(1, changes.size());
        // The listener gets the tree from before the change and the merged tree after it, not the
        // raw loaded one.
        assertEquals(new JsonObject().put("a", 1).put("b", 2), changes.get(0).getPreviousConfiguration());
        assertEquals(config.json(), changes.get(0).getNewConfiguration());
    }

    @Test
    void configFileNeedsAnExtension() {
        // A path with no file extension is refused.
        assertThrows(IllegalArgumentException.class, () -> new VertxBundle().configFile("conf/app"));
    }
}

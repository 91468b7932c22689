/*
 * Checks three utilities: that the FastReflect implementation named by a system property invokes
 * methods like the default one, how JsonModifier reads and writes dotted paths, and that
 * Async.blocking stops polling once it has failed.
 */
package io.partx.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonObject;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class UtilsTest {

    /**
     * One method for each shape the reflect factories cover: returning or void, with zero or one
     * argument, object or primitive.
     */
    public static class Target {
        public String last;

        public String name() {
            return "name";
        }

        public String echo(String value) {
            return "echo " + value;
        }

        public void take() {
            last = "taken";
        }

        public void give(String value) {
            last = value;
        }

        public int twice(int value) {
            return 2 * value;
        }

        public void count(int value) {
            last = "count " + value;
        }
    }

    @Test
    void reflectClassPropertyChoosesAnImplementationThatInvokesLikeTheDefault() throws Exception {
        FastReflect standard = FastReflect.getInstance();
        // Read by create, and cleared in finally so it cannot leak into other tests.
        System.setProperty("partx.reflect.class", HandleFastReflect.class.getName());
        FastReflect chosen;
        try {
            chosen = FastReflect.create();
        } finally {
            System.clearProperty("partx.reflect.class");
        }
        assertTrue(chosen instanceof HandleFastReflect);

        for (FastReflect reflect : List.of(standard, chosen)) {
            Target target = new Target();
            assertEquals("name", reflect.invoke0(Target.class.getMethod("name")).invoke(target));
            assertEquals("echo x", reflect.invoke1(Target.class.getMethod("echo", String.class)).invoke(target, "x"));
            reflect.accept0(Target.class.getMethod("take")).invoke(target);
            assertEquals("taken", target.last);
            reflect.accept1(Target.class.getMethod("give", String.class)).invoke(target, "given");
            assertEquals("given", target.last);
            // The int argument and result pass boxed: twice(2) gives 4.
            assertEquals(4, reflect.invoke1(Target.class.getMethod("twice", int.class)).invoke(target, 2));
            reflect.accept1(Target.class.getMethod("count", int.class)).invoke(target, 3);
            assertEquals("count 3", target.last);
        }
    }

    @Test
    void jsonModifierPaths() {
        JsonModifier json = new JsonModifier(new JsonObject());
        // set builds the missing objects along the path: a, then b, then c=1.
        json.set("a.b.c", 1);
        // patch merges d into the existing a.b instead of replacing it, so c stays.
        json.patch("a.b", new JsonObject().put("d", 2));
        // put takes its key literally, making a single key "x.y"; resolve reaches it only when the
        // key is quoted.
        json.put("x.y", 3);

        assertEquals(new JsonObject().put("a", new JsonObject().put("b", new JsonObject().put("c", 1).put("d", 2)))
                .put("x.y", 3), json.json());
        assertEquals(Optional.of(3), json.resolve("'x.y'"));
        assertEquals(Optional.of(2), json.resolve("a.b.d"));
        // c holds 1, not an object, so the path cannot go through it; the message names both the
        // full path and the failing segment.
        IllegalArgumentException notObject = assertThrows(IllegalArgumentException.class, () -> json.set("a.b.c.e", 4));
        assertEquals("a.b.c.e at c is not object but: 1", notObject.getMessage());
        // set refuses a quoted key.
        assertThrows(IllegalArgumentException.class, () -> json.set("'q'", 1));
    }

    @Test
    void blockingGivesUpAfterItsTimeoutAndStopsPolling() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        // The condition never holds because the counter only grows, so blocking ends with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Async.blocking(() -> checks.incrementAndGet() < 0, 10, 100, TimeUnit.MILLISECONDS));
        Thread.sleep(50);
        int after = checks.get();
        // No checks happen in this later window, showing that polling stopped once blocking gave
        // up.
        Thread.sleep(100);
        assertEquals(after, checks.get());
    }
}

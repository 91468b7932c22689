/*
 * Reads and edits a wrapped Vert.x JsonObject in place, addressing values by dot-separated paths.
 * set writes a leaf and creates missing intermediate objects, patch merges an object into the one
 * at a path, and put writes the path as one literal key. The resolve methods walk the same paths
 * and can convert the found value through a JSON encode/decode round trip. A quoted segment such
 * as 'a.b' is rejected by every path writer but treated as one top-level key by resolve. The
 * mutators all return the wrapped object itself, not a copy.
 */
package io.partx.core.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.Optional;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonModifier {

    /**
     * Matches single-quoted text with no double quotes, anywhere in the path: for "x.'a.b'" find()
     * yields group "a.b".
     */
    private Pattern propertyKeyPattern = Pattern.compile("'([^\"]*)'");
    private final JsonObject jsonObject;

    public JsonModifier(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JsonObject json() {
        return jsonObject;
    }

    public JsonObject set(String path, Object value) {
        checkPath(path);
        // StringTokenizer drops empty tokens, so "a..b" acts as "a.b", and "" or "." produce no
        // tokens and leave the object unchanged.
        StringTokenizer tokens = new StringTokenizer(path, ".");
        JsonObject json = jsonObject;
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // Last segment: set("a.b.c", 1) on {} ends here with {"a":{"b":{"c":1}}}.
            if (!tokens.hasMoreTokens()) {
                json.put(token, value);
                break;
            }
            if (json.containsKey(token)) {
                try {
                    json = json.getJsonObject(token);
                } catch (ClassCastException ex) {
                    // An existing non-object value blocks the path, e.g. set("a.b", 1) on {"a":5}.
                    throw new IllegalArgumentException(path + " at " + token + " is not object but: " + json.getValue(token));
                }
            } else {
                JsonObject newObj = new JsonObject();
                json.put(token, newObj);
                json = newObj;
            }
        }
        return jsonObject;
    }

    /**
     * Unlike set, the last segment also becomes an object and value is merged into it one level
     * deep: patch("a.b", {"x":1}) on {"a":{"b":{"y":2}}} gives {"a":{"b":{"y":2,"x":1}}}.
     */
    public JsonObject patch(String path, JsonObject value) {
        checkPath(path);
        StringTokenizer tokens = new StringTokenizer(path, ".");
        JsonObject parent = jsonObject;
        while (tokens.hasMoreElements()) {
            String token = tokens.nextToken();
            if (!parent.containsKey(token)) {
                parent.put(token, new JsonObject());
            }
            // A non-object value at a segment makes getJsonObject throw ClassCastException here,
            // unwrapped.
            parent = parent.getJsonObject(token);
            if (!tokens.hasMoreTokens()) {
                parent.mergeIn(value);
                break;
            }
        }
        return jsonObject;
    }

    public JsonObject put(String path, Object value) {
        checkPath(path);
        // Dots are kept in the key: put("a.b", 1) gives {"a.b":1}, which resolve reads back only
        // as "'a.b'".
        return jsonObject.put(path, value);
    }

    public <T> Optional<T> resolve(String path, Class<T> type) {
        return resolve(path).map(o -> {
            // A value already of the requested type is returned as is; anything else, such as a
            // JsonObject asked for as a bean, is encoded and decoded into the type.
            if (type.isAssignableFrom(o.getClass())) {
                return (T) o;
            }
            return Json.decodeValue(Json.encodeToBuffer(o), type);
        });
    }

    public <T> Optional<T> resolve(String path, TypeReference<T> type) {
        return resolve(path).map(o -> {
            // Always round-trips, so generic targets such as a list of beans can be decoded.
            return Json.decodeValue(Json.encodeToBuffer(o), type);
        });
    }

    // A quoted path ('a.b') is looked up as a single top-level key; otherwise dots separate nested keys.
    public Optional<Object> resolve(String path) {
        Matcher matcher = propertyKeyPattern.matcher(path);
        if (matcher.find()) {
            return Optional.ofNullable(jsonObject.getValue(matcher.group(1)));
        }
        StringTokenizer tokens = new StringTokenizer(path, ".");
        JsonObject json = jsonObject;
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (!tokens.hasMoreTokens()) {
                // An absent key and a JSON null both give an empty Optional.
                return Optional.ofNullable(json.getValue(token));
            }
            // A missing intermediate key, or one that holds no object, resolves to nothing.
            if (!(json.getValue(token) instanceof JsonObject)) {
                return Optional.empty();
            }
            json = json.getJsonObject(token);
        }
        // Reached only when the path has no tokens, e.g. "" or ".".
        return Optional.empty();
    }

    private void checkPath(String path) {
        Preconditions.checkArgument(!propertyKeyPattern.matcher(path).find(), "Invalid config path");
    }

    /**
     * Deep merge: nested objects are merged recursively rather than replaced.
     */
    public JsonObject patch(JsonObject jsonObject) {
        return this.jsonObject.mergeIn(jsonObject, true);
    }
}

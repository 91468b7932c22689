package io.partx.core.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.EncodeException;
import io.vertx.core.json.Json;
import io.vertx.core.json.jackson.DatabindCodec;

import java.io.IOException;

/**
 * YAML counterpart of Vert.x {@link Json}: decodes YAML text to a type and encodes values as YAML.
 */
public final class Yaml {

    private static final ObjectMapper MAPPER = new YAMLMapper();

    private Yaml() {
    }

    /**
     * Decodes YAML text to the given type, e.g. "8080" to an int and "true" to a boolean.
     */
    public static <T> T decodeValue(String yaml, Class<T> type) throws DecodeException {
        try {
            return MAPPER.readValue(yaml, type);
        } catch (IOException e) {
            throw new DecodeException("Failed to decode: " + e.getMessage(), e);
        }
    }

    /**
     * Encodes the value as YAML holding what {@link Json#encodeToBuffer(Object)} gives for it.
     */
    public static Buffer encodeToBuffer(Object value) throws EncodeException {
        try {
            return Buffer.buffer(MAPPER.writeValueAsBytes(DatabindCodec.mapper().readTree(Json.encode(value))));
        } catch (IOException e) {
            throw new EncodeException("Failed to encode as YAML: " + e.getMessage());
        }
    }
}

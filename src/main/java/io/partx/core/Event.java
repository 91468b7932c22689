/*
 * Mutable lifecycle event passed to listeners, with Lombok-made getters, chaining setters and a
 * builder, and Jackson settings that drop null fields and ignore unknown ones. Shared constants
 * cover the common lifecycle types, and copy gives a fresh instance to change without touching
 * them.
 */
package io.partx.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Getter
@Setter
@Accessors(chain = true)
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements Serializable {

    private Type type;
    private Throwable cause;
    private Object address;
    private boolean reversed;
    private boolean expired;

    /**
     * Builder.Default keeps BestEffort for builder-made events; without it the builder would leave
     * delivery null.
     */
    @Builder.Default
    private Delivery delivery = Delivery.BestEffort;

    public enum Type {
        Construct,
        Initialize,
        Start,
        Shutdown,
        Failure
    }

    public enum Delivery {
        BestEffort,
        FailFast
    }

    public static Event Construct = builder().type(Type.Construct).build();
    public static Event Initialize = builder().type(Type.Initialize).build();
    public static Event Start = builder().type(Type.Start).build();
    public static Event Shutdown = builder().type(Type.Shutdown).reversed(true).build();

    /**
     * Shallow copy: cause and address are the same objects as in the source event.
     */
    public Event copy() {
        return builder().type(type).cause(cause).address(address)
                .reversed(reversed).expired(expired).delivery(delivery).build();
    }
}

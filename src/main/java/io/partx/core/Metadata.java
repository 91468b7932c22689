/*
 * Application name, version and start time; liveTimeMs is now minus startTime, so an instance
 * started 1500 ms ago reports 1500.
 */
package io.partx.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Getter;

import java.util.Date;

@Getter
@Builder
public class Metadata {

    private String name;

    private String version;

    @Builder.Default
    private Date startTime = new Date();

    @JsonProperty("liveTimeMs")
    public long getLiveTimeMs() {
        return System.currentTimeMillis() - startTime.getTime();
    }
}

/*
 * Envelope of kind, apiVersion and data; Jackson writes data verbatim as raw JSON, so it must
 * already hold valid JSON.
 */
package io.partx.core.vertx;

import com.fasterxml.jackson.annotation.JsonRawValue;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class JsonApi {

  private String kind;

  private String apiVersion;

  @JsonRawValue
  private String data;
}

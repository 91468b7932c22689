/*
 * Pairs an HTTP status with an optional body for route methods; ResponseWriterImpl takes the
 * status from it and writes the data, or ends with no body when data is null, as of(status) leaves
 * it.
 */
package io.partx.core.vertx;

import io.netty.handler.codec.http.HttpResponseStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Response {

  private HttpResponseStatus status;

  private Object data;

  public static Response ok() {
    return Response.builder().status(HttpResponseStatus.OK).build();
  }

  /**
   * Builds the same Response as the generic overload; it is the one chosen at compile time for
   * String arguments.
   */
  public static Response ok(String body) {
    return Response.builder().status(HttpResponseStatus.OK).data(body).build();
  }

  public static <T> Response ok(T body) {
    return Response.builder().status(HttpResponseStatus.OK).data(body).build();
  }

  public static Response of(HttpResponseStatus status) {
    return Response.builder().status(status).build();
  }

  public static <T> Response of(HttpResponseStatus status, T body) {
    return Response.builder().status(status).data(body).build();
  }

}

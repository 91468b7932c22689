package io.partx.core.vertx;

import io.vertx.ext.web.RoutingContext;

import lombok.NonNull;

/**
 * convert a response object based on the acceptable content-type.
 */
public interface ResponseWriter {

  /**
   * write an response based on the best fitting acceptable content type of request.
   */
  void write(RoutingContext routingContext, @NonNull Object response);
}

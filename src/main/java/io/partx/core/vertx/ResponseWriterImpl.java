/*
 * Serialises route results by content negotiation. The constructor keeps the static writers whose
 * patterns match the declared produce types, and each write picks the first kept writer that
 * matches an Accept entry, sets the status and Content-Type, and ends the response. Response,
 * Future and CompletableFuture results are unwrapped first, and futures are unwrapped again once
 * they complete. When nothing matches, the first kept writer is used; when none were kept, the
 * writer is chosen by the runtime type of the value.
 */
package io.partx.core.vertx;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.partx.core.utils.Yaml;
import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.ext.web.MIMEHeader;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.impl.ParsableMIMEValue;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public class ResponseWriterImpl implements ResponseWriter {

  private interface Writer {

    String contentType();

    Buffer write(Object object);

    boolean match(MIMEHeader mime);

    default boolean match(String produce) {
      return match(new ParsableMIMEValue(produce).forceParse());
    }

    static Writer of(String produce, String contentType, Function<Object, Buffer> encoder) {
      ParsableMIMEValue parsableMIMEValue = new ParsableMIMEValue(produce).forceParse();
      return new Writer() {

        @Override
        public String contentType() {
          return contentType;
        }

        @Override
        public Buffer write(Object object) {
          return encoder.apply(object);
        }

        @Override
        public boolean match(MIMEHeader mime) {
          return Objects.equals(parsableMIMEValue.value(), mime.value())
              || ((Objects.equals(parsableMIMEValue.component(), mime.component())
              || Objects.equals(parsableMIMEValue.component(), "*"))
              && (Objects.equals(parsableMIMEValue.subComponent(), mime.subComponent())
              || Objects.equals(parsableMIMEValue.subComponent(), "*")));
        }
      };
    }
  }

  /**
   * Shared fixed table in priority order; it is only read after the static block fills it.
   */
  private static List<Writer> responseWriters = new LinkedList<>();

  static {
    responseWriters.add(Writer.of("*/json", "application/json", Json::encodeToBuffer));
    responseWriters.add(Writer.of("*/yaml", "application/yaml", Yaml::encodeToBuffer));
    responseWriters.add(Writer.of("text/html", "text/html", value -> Buffer.buffer(value.toString())));
    responseWriters.add(Writer.of("text/*", "text/plain", value -> Buffer.buffer(value.toString())));
  }

  private final List<Writer> produceWriters = new LinkedList<>();

  public ResponseWriterImpl(String[] produceTypes) {
    for (String produceType : produceTypes) {
      for (Writer writer : responseWriters) {
        if (writer.match(produceType)) {
          produceWriters.add(writer);
        }
      }
    }
  }


  private void write(RoutingContext routingContext, HttpResponseStatus status, Object response) {
    routingContext.response().setStatusCode(status.code()).setStatusMessage(status.reasonPhrase());
    // A null body, as from Response.of(status), ends with the status only and no Content-Type.
    if (response == null) {
      routingContext.response().end();
    } else {
      // if there is a matching writer with acceptable accepted mediatype we will choose that one
      Writer writer = null;
      // Accept entries are tried in the order parsedHeaders lists them, and produce writers in
      // constructor order; the first hit wins.
      for (MIMEHeader accept : routingContext.parsedHeaders().accept()) {
        for (Writer matchWriter : produceWriters) {
          if (matchWriter.match(accept)) {
            writer = matchWriter;
            break;
          }
        }
        if (writer != null) {
          break;
        }
      }
      // if there is no matching writer we will use the first produced one as last try
      // or if there is no fitting writer at all we pick one by the type of the response
      if (writer == null) {
        if (!produceWriters.isEmpty()) {
          writer = produceWriters.get(0);
        } else {
          // json as last resort
          if (response instanceof String || response instanceof Number) {
            writer = Writer.of("*/*", "text/plain", value -> Buffer.buffer(value.toString()));
          } else if (response instanceof Buffer) {
            writer = Writer.of("*/*", "text/plain", value -> (Buffer) value);
          } else {
            writer = Writer.of("*/*", "application/json", Json::encodeToBuffer);
          }
        }
      }
      if (writer != null) {
        routingContext.response().putHeader(HttpHeaderNames.CONTENT_TYPE, writer.contentType())
            .end(writer.write(response));
      } else {
        if (routingContext.getAcceptableContentType() != null) {
          routingContext.response().putHeader(HttpHeaderNames.CONTENT_TYPE, routingContext.getAcceptableContentType());
        }
        routingContext.response().end(response.toString());
      }
    }
  }

  @Override
  public void write(RoutingContext routingContext, Object response) {

    if (response instanceof Response) {
      write(routingContext, ((Response) response).getStatus(), ((Response) response).getData());
    } else if (response instanceof Future) {
      ((Future<?>) response).setHandler(event -> {
        // The result re-enters write, so a Response or future nested inside the future is
        // unwrapped too; a failure goes to the router's failure handling.
        if (event.succeeded()) {
          write(routingContext, event.result());
        } else {
          routingContext.fail(event.cause());
        }
      });
    } else if (response instanceof CompletableFuture) {
      ((CompletableFuture<?>) response).thenAccept(data -> {
        write(routingContext, data);
      }).exceptionally(throwable -> {
        // exceptionally also catches exceptions thrown by the write inside thenAccept and sends
        // them to fail as well.
        routingContext.fail(throwable);
        return null;
      });
    } else {
      write(routingContext, HttpResponseStatus.OK, response);
    }
  }
}

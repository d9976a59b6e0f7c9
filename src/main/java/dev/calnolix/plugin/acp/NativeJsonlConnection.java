/*
 * Exchanges newline-delimited JSON with an agent process over its stdin, stdout and stderr. A
 * daemon thread reads stdout, completes the future that request registered when a reply's ID
 * matches, and hands every other message to the events consumer; a second daemon thread forwards
 * raw stderr chunks. Writes go through the synchronized send. Unexpected end of output or a read
 * or parse error fails all pending requests, reports the error to failure and closes; close runs
 * once and terminates the process.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.io.BoundedLineReader;
import dev.calnolix.sdk.json.Json;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Event-multiplexed JSONL connection shared by native agent providers. */
final class NativeJsonlConnection implements AutoCloseable {
  private final AcpTransport transport;
  private final BufferedWriter writer;
  /**
   * Keyed by id.toString(), so a numeric ID 7 and a string "7" match the same entry.
   */
  private final Map<String, CompletableFuture<Map<String, Object>>> pending = new ConcurrentHashMap<>();
  private final AtomicBoolean closed = new AtomicBoolean();

  NativeJsonlConnection(AcpTransport transport, Consumer<Map<String, Object>> events,
      Consumer<byte[]> stderr, Consumer<Throwable> failure) {
    this.transport = transport;
    writer = new BufferedWriter(
        new OutputStreamWriter(transport.stdin(), StandardCharsets.UTF_8));
    var output = new Thread(() -> {
      // The decoder reports malformed UTF-8 instead of replacing it, so bad bytes end the reader
      // loop through the catch below.
      try (var lines = new BoundedLineReader(
          new InputStreamReader(
              transport.stdout(),
              StandardCharsets.UTF_8
                  .newDecoder()
                  .onMalformedInput(CodingErrorAction.REPORT)),
          8388608)) {
        String line;
        while ((line = lines.readLine()) != null) {
          if (line.isBlank()) {
            continue;
          }
          var message = NativeAgentTransport.object(Json.parseObject(line.getBytes(StandardCharsets.UTF_8)));
          var id = responseId(message);
          // Removing the entry means a duplicate reply with the same ID goes to the events
          // consumer instead.
          var request = id == null ? null : pending.remove(id.toString());
          if (request != null) {
            request.complete(message);
          } else {
            events.accept(message);
          }
        }
        // Reaching end of output without close having been called is treated as a failure.
        if (!closed.get()) {
          throw new IOException("Native agent closed its output");
        }
      } catch (IOException | RuntimeException exception) {
        // Errors after close are expected from the terminated process and are ignored.
        if (!closed.get()) {
          failPending(exception);
          failure.accept(exception);
          close();
        }
      }
    }, "calnolix-native-agent-stdout");
    output.setDaemon(true);
    output.start();
    var errors = new Thread(() -> {
      try (var input = transport.stderr()) {
        var buffer = new byte[4096];
        int size;
        while ((size = input.read(buffer)) >= 0) {
          if (size > 0) {
            stderr.accept(Arrays.copyOf(buffer, size));
          }
        }
      } catch (IOException ignored) {
      }
    }, "calnolix-native-agent-stderr");
    errors.setDaemon(true);
    errors.start();
  }

  /**
   * A control_response carries its ID under response.request_id. Messages typed response, or
   * lacking a method, are replies by their id; anything with a method is a request or notification
   * and gets null.
   */
  private static Object responseId(Map<String, Object> message) {
    if ("control_response".equals(message.get("type"))) {
      return NativeAgentTransport.object(message.get("response")).get("request_id");
    }
    if ("response".equals(message.get("type")) || !message.containsKey("method")) {
      return message.get("id");
    }
    return null;
  }

  CompletableFuture<Map<String, Object>> request(Object id, Map<String, Object> message) {
    // At most 64 requests may be outstanding; beyond that the call fails without sending.
    if (pending.size() >= 64) {
      return CompletableFuture.failedFuture(
          new IOException("Too many native requests"));
    }
    var future = new CompletableFuture<Map<String, Object>>();
    pending.put(id.toString(), future);
    // Times out after 15 seconds. The two-argument remove deletes only this future, not a later
    // one registered under the same ID.
    future.orTimeout(15, TimeUnit.SECONDS)
        .whenComplete((result, error) -> pending.remove(id.toString(), future));
    try {
      send(message);
    } catch (IOException exception) {
      future.completeExceptionally(exception);
    }
    return future;
  }

  /**
   * Synchronized so concurrent callers never interleave lines. The size check counts characters,
   * not bytes.
   */
  synchronized void send(Map<String, Object> message) throws IOException {
    if (closed.get()) {
      throw new IOException("Native agent is closed");
    }
    var line = Json.stringify(message);
    if (line.length() > 8388608) {
      throw new IOException("Native message exceeds size limit");
    }
    writer.write(line);
    writer.write('\n');
    writer.flush();
  }

  private void failPending(Throwable failure) {
    pending.values().forEach(future -> future.completeExceptionally(failure));
    pending.clear();
  }

  @Override
  public void close() {
    // Only the first caller proceeds; pending requests are failed before the process is terminated
    // and released.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    failPending(new IOException("Native agent closed"));
    transport.terminate(Duration.ofMillis(200));
    transport.close();
  }
}

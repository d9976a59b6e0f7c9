/*
 * Drives a Codex app-server child process over the shared JSONL connection. start runs the
 * initialize/initialized handshake, starts or resumes a thread, and fills the model, permissions
 * and effort choices from the replies. prompt sends turn/start and returns the turn's future,
 * while event, synchronized on the provider, routes server messages only when they name the
 * current thread and the active turn. Messages that arrive before turn/start returns the turn ID
 * are buffered in the Turn, within count and byte budgets, and replayed once the ID is known.
 * Losing track of the turn identity poisons the provider: the turn fails, the connection closes
 * and later prompts throw.
 */
package dev.calnolix.plugin.acp;

import static dev.calnolix.plugin.acp.NativeAgentTransport.await;
import static dev.calnolix.plugin.acp.NativeAgentTransport.list;
import static dev.calnolix.plugin.acp.NativeAgentTransport.object;
import static dev.calnolix.plugin.acp.NativeAgentTransport.text;

import dev.calnolix.sdk.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** Codex app-server protocol adapter: exact thread, turn, and request identities. */
final class NativeCodexProvider extends NativeAgentProvider {
  /** Bound on events buffered before the turn/start response supplies the turn identity. */
  static final int MAX_PENDING_START_EVENTS = 64;

  /** Bound on serialized bytes buffered before the turn/start response supplies the turn identity. */
  static final int MAX_PENDING_START_BYTES = 1024 * 1024;

  /**
   * Set by start; turn/start and turn/interrupt carry it, and event drops any message whose params
   * name a different thread.
   */
  private String threadId;
  /**
   * The single turn that events are routed to. prompt replaces it and retire clears it when that
   * turn's future completes; it is read and written under the provider's monitor.
   */
  private Turn activeTurn;
  /**
   * Set only by poison and never cleared here, so once set every later prompt throws.
   */
  private boolean unusable;

  /** One accepted turn and all events buffered until its native ID is known. */
  private static final class Turn {
    final CompletableFuture<String> future;
    /**
     * Item IDs of agent messages that already streamed deltas, so item/completed does not send
     * their full text a second time.
     */
    final Set<String> streamed = new HashSet<>();
    /**
     * Messages held while id is still null, in arrival order, and replayed once turn/start
     * answers.
     */
    final List<Map<String, Object>> pending = new ArrayList<>();
    String id;
    long pendingBytes;
    /**
     * Set by cancel; if the ID is not yet known, the interrupt is deferred to the turn/start
     * callback.
     */
    boolean cancelRequested;
    /**
     * Guarantees at most one turn/interrupt per turn, even if cancel runs both before and after
     * the ID arrives.
     */
    boolean interruptSent;

    Turn(CompletableFuture<String> future) {
      this.future = future;
    }
  }

  NativeCodexProvider(NativeAgentTransport host) {
    super(host);
  }

  @Override
  void start(Map<String, Object> params) throws Exception {
    connection = host.startProcess(this, List.of("app-server"), Map.of(), this::event);
    // initialize must finish before the initialized notification is sent, and both must come
    // before any thread request.
    await(
        rpc(
            "initialize",
            Map.of("clientInfo", Map.of("name", "calnolix", "title", "Calnolix", "version", "0.1.0"))));
    connection.send(Map.of("method", "initialized"));
    var threadParams = new LinkedHashMap<String, Object>();
    threadParams.put("cwd", params.get("cwd"));
    threadParams.put("config", Map.of("mcp_servers", mcpServers(params, true)));
    // A sessionId in params means resume that thread; otherwise a new thread is started.
    if (params.containsKey("sessionId")) {
      threadParams.put("threadId", params.get("sessionId"));
    }
    var response =
        await(
            rpc(params.containsKey("sessionId") ? "thread/resume" : "thread/start", threadParams));
    threadId = text(object(response.get("thread")).get("id"));
    if (threadId.isBlank()) {
      throw new IOException("Codex did not return a thread ID");
    }
    host.sessionId(threadId);
    var model = text(response.get("model"));
    var models = await(rpc("model/list", Map.of("limit", 100L)));
    var values = new ArrayList<Map<String, String>>();
    for (var raw : list(models.get("data"))) {
      var entry = object(raw);
      var value = text(entry.get("model"));
      if (value.isBlank()) {
        continue;
      }
      var displayName = text(entry.get("displayName"));
      var provider = text(entry.get("modelProvider"));
      // The description is built as provider/model unless the model already contains a slash or no
      // provider is given. For example, provider "p" and model "m" give "p/m", while model "p/m"
      // stays "p/m".
      var channel = provider.isBlank() ? value : value.contains("/") ? value : provider + "/" + value;
      values.add(Map.of("value", value, "name", displayName.isBlank() ? value : displayName, "description", channel));
      // The thread's reported model wins; if the thread reported none, the entry flagged isDefault
      // is selected instead.
      if (value.equals(model) || (model.isBlank() && Boolean.TRUE.equals(entry.get("isDefault")))) {
        selected.put("model", value);
      }
    }
    // The thread's model is offered even if model/list did not list it, so the current selection
    // is always one of the choices.
    if (!model.isBlank() && values.stream().noneMatch(option -> model.equals(option.get("value")))) {
      values.add(Map.of("value", model, "name", model));
    }
    if (!values.isEmpty()) {
      choices.put("model", values);
      // putIfAbsent keeps any match found above; otherwise the thread's model, or the first listed
      // option, is selected.
      selected.putIfAbsent("model", model.isBlank() ? values.get(0).get("value") : model);
    }
    choices.put("permissions", List.of(
        Map.of("value", "untrusted", "name", "Ask for untrusted commands"),
        Map.of("value", "on-request", "name", "Ask when needed")));
    var policy = text(response.get("approvalPolicy"));
    // The thread's approval policy is preselected only when it matches one of the two offered
    // options.
    if (choices.get("permissions").stream().anyMatch(option -> policy.equals(option.get("value")))) {
      selected.put("permissions", policy);
    }
    rebuildEffort(models);
    if (params.containsKey("sessionId")) {
      NativeSessionReplay.replayCodexTurns(this, host,
          list(object(response.get("thread")).get("turns")));
    }
  }

  /**
   * Finds the list entry for the selected model and offers its reasoning efforts, preferring the
   * entry's default if it is among them and otherwise the first level. When no entry matches or
   * none has levels, nothing changes; configure has already removed effort, so it stays absent.
   */
  private void rebuildEffort(Map<String, Object> models) {
    for (var raw : list(models.get("data"))) {
      var entry = object(raw);
      if (!text(entry.get("model")).equals(selected.get("model"))) {
        continue;
      }
      var levels = new ArrayList<Map<String, String>>();
      for (var level : list(entry.get("supportedReasoningEfforts"))) {
        var value = text(object(level).get("reasoningEffort"));
        if (!value.isBlank()) {
          levels.add(Map.of("value", value, "name", value));
        }
      }
      if (!levels.isEmpty()) {
        choices.put("effort", levels);
        var defaultEffort = text(entry.get("defaultReasoningEffort"));
        selected.put("effort", levels.stream().anyMatch(level -> level.get("value").equals(defaultEffort))
            ? defaultEffort : levels.get(0).get("value"));
      }
    }
  }

  private CompletableFuture<Map<String, Object>> rpc(String method, Map<String, Object> params) {
    var id = host.nextId();
    // Request IDs come from host.nextId, and the reply is reduced to its result object after
    // checked.
    return connection.request(id, Map.of("id", id, "method", method, "params", params))
        .thenApply(response -> object(checked(response).get("result")));
  }

  @Override
  CompletableFuture<String> prompt(List<Object> blocks) throws Exception {
    var input = new ArrayList<Map<String, Object>>();
    // The text block is always first, and any image blocks follow as data URLs built from their
    // MIME type and base64 data.
    input.add(Map.of("type", "text", "text", promptText(blocks)));
    for (var raw : blocks) {
      var block = object(raw);
      if ("image".equals(block.get("type"))) {
        input.add(Map.of("type", "image",
            "url", "data:" + text(block.get("mimeType")) + ";base64," + text(block.get("data"))));
      }
    }
    var params = new LinkedHashMap<String, Object>();
    params.put("threadId", threadId);
    params.put("input", input);
    // Options are sent only when selected, so the agent's own defaults apply otherwise.
    if (selected.containsKey("permissions")) {
      params.put("approvalPolicy", selected.get("permissions"));
    }
    if (selected.containsKey("model")) {
      params.put("model", selected.get("model"));
    }
    if (selected.containsKey("effort")) {
      params.put("effort", selected.get("effort"));
    }
    Turn turn;
    // activeTurn is set before turn/start is sent, so events that race ahead of its response are
    // buffered rather than rejected.
    synchronized (this) {
      if (unusable) {
        throw new IOException("Codex turn identity is unavailable; reconnect and reconcile host operations");
      }
      turn = new Turn(beginPrompt());
      activeTurn = turn;
      turn.future.whenComplete((reason, failure) -> retire(turn));
    }
    rpc("turn/start", params).whenComplete((result, failure) -> {
      synchronized (this) {
        // Stale replies are ignored when a newer turn has replaced this one or the turn already
        // ended, for example through cancel or an error.
        if (activeTurn != turn || turn.future.isDone()) {
          return;
        }
        if (failure != null) {
          poison(turn, "Codex turn/start failed; reconnect and reconcile host operations: "
              + failure.getMessage());
          return;
        }
        var id = identity(object(result.get("turn")).get("id"));
        if (id.isEmpty()) {
          poison(turn, "Codex turn/start omitted its native turn identity; reconnect and reconcile host operations");
          return;
        }
        turn.id = id;
        // A cancel that arrived while turn/start was in flight is carried out now that the
        // interrupt can name the turn.
        if (turn.cancelRequested) {
          interrupt(turn);
        }
        // The buffer is replayed from a copy because a replayed event can complete the turn, which
        // runs retire and clears the list during the loop.
        var pending = List.copyOf(turn.pending);
        turn.pending.clear();
        turn.pendingBytes = 0;
        for (var message : pending) {
          event(message);
        }
      }
    });
    return turn.future;
  }

  @Override
  void configure(String id, String value) throws Exception {
    super.configure(id, value);
    // A model change invalidates the effort levels, so they are cleared and rebuilt from a fresh
    // model list.
    if (id.equals("model")) {
      choices.remove("effort");
      selected.remove("effort");
      rebuildEffort(await(rpc("model/list", Map.of("limit", 100L))));
    }
  }

  @Override
  synchronized void cancel() {
    // Pending permission prompts are resolved at once. The interrupt is sent only when the turn ID
    // is known; otherwise the turn/start callback sends it.
    var turn = activeTurn;
    if (turn == null || turn.future.isDone()) {
      return;
    }
    turn.cancelRequested = true;
    // turn/start can be in flight; do not wait for its result before resolving local waiters.
    host.cancelPermissions(turn.future);
    if (turn.id != null) {
      interrupt(turn);
    }
  }

  private void interrupt(Turn turn) {
    // Skipped for stale or finished turns and after a first send; a failed interrupt request
    // poisons the provider.
    if (activeTurn != turn || turn.future.isDone() || turn.interruptSent) {
      return;
    }
    turn.interruptSent = true;
    rpc("turn/interrupt", Map.of("threadId", threadId, "turnId", turn.id))
        .whenComplete((result, failure) -> {
          synchronized (this) {
            if (failure != null && activeTurn == turn && !turn.future.isDone()) {
              poison(turn, "Codex interrupt failed; reconnect and reconcile host operations: " + failure.getMessage());
            }
          }
        });
  }

  /**
   * Runs when a turn's future completes. Buffered server requests are answered with rejections so
   * the agent is not left waiting on them.
   */
  private synchronized void retire(Turn turn) {
    if (activeTurn != turn) {
      return;
    }
    activeTurn = null;
    for (var message : turn.pending) {
      if (message.containsKey("id")) {
        reject(message.get("id"), text(message.get("method")));
      }
    }
    turn.pending.clear();
    turn.streamed.clear();
    turn.pendingBytes = 0;
  }

  /**
   * Fails the turn before closing the connection. unusable makes prompt refuse new turns from then
   * on.
   */
  private void poison(Turn turn, String message) {
    unusable = true;
    turn.future.completeExceptionally(new IOException(message));
    connection.close();
  }

  private static String identity(Object value) {
    // Accepts a non-blank string of at most 512 characters with no NUL character. Anything else
    // yields an empty string, which callers treat as a missing identity.
    return value instanceof String id && !id.isBlank() && id.length() <= 512 && id.indexOf(0) < 0
        ? id
        : "";
  }

  private synchronized void event(Map<String, Object> message) {
    var method = text(message.get("method"));
    var params = object(message.get("params"));
    var turn = activeTurn;
    // Server requests that cannot be routed still get a reply through reject, while notifications
    // are simply dropped.
    if (turn == null || turn.future.isDone() || !threadId.equals(params.get("threadId"))) {
      if (message.containsKey("id")) {
        reject(message.get("id"), method);
      }
      return;
    }
    // turn/started and turn/completed carry the ID inside their turn object; other messages carry
    // it as params.turnId.
    var eventTurn = identity(
        method.equals("turn/started") || method.equals("turn/completed")
            ? object(params.get("turn")).get("id")
            : params.get("turnId"));
    if (eventTurn.isEmpty()) {
      if (message.containsKey("id")) {
        reject(message.get("id"), method);
      }
      return;
    }
    if (turn.id == null) {
      var bytes = Json.stringify(message).getBytes(StandardCharsets.UTF_8).length;
      // Writing the byte test as a subtraction avoids overflowing the sum. For example, with
      // 1,000,000 bytes already buffered, a 50,000-byte message exceeds the remaining 48,576 and
      // poisons the turn; so does a 65th event.
      if (turn.pending.size() >= MAX_PENDING_START_EVENTS
          || bytes > MAX_PENDING_START_BYTES - turn.pendingBytes) {
        if (message.containsKey("id")) {
          reject(message.get("id"), method);
        }
        poison(turn, "Codex events exceeded the pending turn identity budget; reconnect and reconcile host operations");
        return;
      }
      turn.pending.add(message);
      turn.pendingBytes += bytes;
      return;
    }
    // Messages for a different turn are dropped, and any requests among them are rejected.
    if (!turn.id.equals(eventTurn)) {
      if (message.containsKey("id")) {
        reject(message.get("id"), method);
      }
      return;
    }
    if (message.containsKey("id")) {
      // After cancel, new approval requests are declined without asking the user.
      if (turn.cancelRequested) {
        reject(message.get("id"), method);
      } else {
        approval(turn, message.get("id"), method, params);
      }
      return;
    }
    switch (method) {
      case "item/agentMessage/delta" -> {
        turn.streamed.add(text(params.get("itemId")));
        host.text("agent_message_chunk", text(params.get("delta")));
      }
      case "item/reasoning/summaryTextDelta", "item/reasoning/textDelta" ->
          host.text("agent_thought_chunk", text(params.get("delta")));
      case "item/started", "item/completed" ->
          item(turn, object(params.get("item")), method.equals("item/completed"));
      case "turn/plan/updated" -> host.plan(list(params.get("plan")));
      case "thread/tokenUsage/updated" -> {
        // Reports only a positive outputTokens value from the last usage entry.
        var lastOut = object(object(params.get("tokenUsage")).get("last")).get("outputTokens");
        if (lastOut instanceof Number n && n.longValue() > 0) {
          host.usage(n.longValue());
        }
      }
      case "turn/completed" -> {
        var result = object(params.get("turn"));
        var status = text(result.get("status"));
        // An error or a failed status fails the turn. completed or interrupted ends it as
        // cancelled if interrupted or if cancel was requested, and as end_turn otherwise. Any
        // other status poisons the provider.
        if ("failed".equals(status) || result.get("error") != null) {
          turn.future.completeExceptionally(new IOException(text(object(result.get("error")).get("message"))));
        } else if ("completed".equals(status) || "interrupted".equals(status)) {
          turn.future.complete("interrupted".equals(status) || turn.cancelRequested
              ? "cancelled" : "end_turn");
        } else {
          poison(turn, "Codex returned an unknown terminal status; reconnect and reconcile host operations");
        }
      }
      case "error" -> {
        // Errors that the agent says it will retry leave the turn running.
        if (!Boolean.TRUE.equals(params.get("willRetry"))) {
          turn.future.completeExceptionally(new IOException(text(object(params.get("error")).get("message"))));
        }
      }
      default -> {}
    }
  }

  /**
   * Agent messages emit their full text on completion only when no deltas were streamed. The
   * listed tool item types become tool updates, and other item types are ignored.
   */
  private void item(Turn turn, Map<String, Object> item, boolean completed) {
    var type = text(item.get("type"));
    var id = text(item.get("id"));
    if (type.equals("agentMessage")) {
      if (completed && !turn.streamed.contains(id)) {
        host.text("agent_message_chunk", text(item.get("text")));
      }
    } else if (Set.of("commandExecution", "fileChange", "mcpToolCall", "dynamicToolCall", "webSearch")
        .contains(type)) {
      var title = text(item.get("tool")).isBlank() ? type : text(item.get("tool"));
      // A failed status or any error marks the item failed whatever the phase; otherwise it is
      // completed or in_progress.
      var status = "failed".equals(item.get("status")) || item.get("error") != null
          ? "failed" : completed ? "completed" : "in_progress";
      // getOrDefault falls back only when the key is absent, so an explicit null arguments or
      // result is passed through as null.
      tool(id, title, status, item.getOrDefault("arguments", item.get("command")),
          completed ? item.getOrDefault("result", item.get("aggregatedOutput")) : null);
    }
  }

  private void approval(Turn turn, Object id, String method, Map<String, Object> params) {
    if (method.equals("item/commandExecution/requestApproval")
        || method.equals("item/fileChange/requestApproval")) {
      // The reply is decided when the user answers. By then the turn may have ended or been
      // cancelled, so currentApproval re-checks and declines in those cases.
      host.permission(turn.future, method.contains("fileChange") ? "Edit files" : "Run command",
          method.contains("fileChange") ? "edit" : "execute", text(params.get("itemId")), params,
          allow -> {
            synchronized (this) {
              send(Map.of("id", id, "result",
                  Map.of("decision", currentApproval(turn, allow) ? "accept" : "decline")));
            }
          });
    } else if (method.equals("item/permissions/requestApproval")) {
      host.permission(turn.future, "Agent permissions", "other", text(params.get("itemId")), params,
          allow -> {
            synchronized (this) {
              send(Map.of("id", id, "result", Map.of(
                  "permissions",
                  currentApproval(turn, allow) ? object(params.get("permissions")) : Map.of(),
                  "scope", "turn")));
            }
          });
    } else if (method.equals("mcpServer/elicitation/request")) {
      // MCP elicitation forms are not supported; always answer with cancel.
      send(Map.of("id", id, "result", Map.of("action", "cancel")));
    } else if (method.equals("item/tool/requestUserInput") || method.equals("tool/requestUserInput")) {
      // Both method names are accepted; the `questions` array is parsed by AcpQuestion.
      var questions = AcpQuestion.parseRawQuestions(params.get("questions"), false);
      // An empty or unparseable question list is answered at once with no answers, without
      // prompting the user.
      if (questions.isEmpty()) {
        send(Map.of("id", id, "result", Map.of("answers", Map.of())));
        return;
      }
      host.question(turn.future, "Question", questions, response -> {
        synchronized (this) {
          var answers = new LinkedHashMap<String, Object>();
          // Answers are sent only if the user did not cancel and the turn is still current and not
          // cancelled; otherwise an empty answer map is sent.
          if (!response.cancelled() && activeTurn == turn && !turn.future.isDone()
              && !turn.cancelRequested) {
            for (var i = 0; i < questions.size(); i++) {
              var item = questions.get(i);
              var ans = response.answerFor(item, i);
              if (ans == null) {
                continue;
              }
              var values = ans.values();
              // Questions left unanswered or with empty values are omitted from the reply.
              if (!values.isEmpty()) {
                answers.put(item.id(), Map.of("answers", values));
              }
            }
          }
          send(Map.of("id", id, "result", Map.of("answers", answers)));
        }
      });
    } else {
      send(Map.of("id", id, "error",
          Map.of("code", -32601L, "message", "Unsupported native agent request")));
    }
  }

  /**
   * Approval counts only if granted while this turn is still active, unfinished and not cancelled.
   */
  private boolean currentApproval(Turn turn, boolean allow) {
    return allow && activeTurn == turn && !turn.future.isDone() && !turn.cancelRequested;
  }

  /**
   * Gives each known request type its negative reply: decline, no permissions, cancel or no
   * answers. Unknown methods get a -32601 error.
   */
  private void reject(Object id, String method) {
    if (method.equals("item/commandExecution/requestApproval")
        || method.equals("item/fileChange/requestApproval")) {
      send(Map.of("id", id, "result", Map.of("decision", "decline")));
    } else if (method.equals("item/permissions/requestApproval")) {
      send(Map.of("id", id, "result", Map.of("permissions", Map.of(), "scope", "turn")));
    } else if (method.equals("mcpServer/elicitation/request")) {
      send(Map.of("id", id, "result", Map.of("action", "cancel")));
    } else if (method.equals("item/tool/requestUserInput") || method.equals("tool/requestUserInput")) {
      send(Map.of("id", id, "result", Map.of("answers", Map.of())));
    } else {
      send(Map.of("id", id, "error",
          Map.of("code", -32601L, "message", "Unsupported or inactive native agent request")));
    }
  }

  /** Sends a reply; write failures are passed to failed(...). */
  private void send(Map<String, Object> message) {
    // Write failures are handed to failed instead of being thrown, because callers run inside
    // callbacks and synchronized event handling.
    try {
      connection.send(message);
    } catch (IOException failure) {
      failed(failure);
    }
  }
}

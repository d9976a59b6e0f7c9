/*
 * Runs an agent command-line process that exchanges line-delimited JSON in both directions, and
 * turns its messages into calls on the host's session callbacks. start launches the process with
 * streaming flags, sends an initialize control request and fills the shared choices and selected
 * maps from the reply; prompt, configure and cancel all use the connection it stores, so it must
 * run first. Outgoing control requests go through control, which pairs each reply with a generated
 * id and turns error replies into failed futures. Incoming messages reach event, which forwards
 * streamed text and thinking, tool progress, permission and question requests, and the final
 * result that completes the running prompt. The two streamed flags, shared by prompt and event,
 * keep whole assistant blocks from repeating text that already arrived as deltas.
 */
package dev.calnolix.plugin.acp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

final class NativeClaudeProvider extends NativeAgentProvider {
    /**
     * Set once a text delta arrives for the current message; while it is set, text blocks in the
     * full assistant message are not forwarded again. Cleared at each prompt and at each
     * message_start.
     */
    private boolean textStreamed;
    /**
     * The same guard as textStreamed, applied to thinking deltas and thinking blocks.
     */
    private boolean thoughtStreamed;

    NativeClaudeProvider(NativeAgentTransport host) {
        super(host);
    }

    @Override
    void start(Map<String, Object> parameters) throws Exception {
        // Copied into an ArrayList because List.of is immutable and the session arguments are
        // appended next.
        List<String> arguments = new ArrayList<>(List.of(
                "--print", "--output-format", "stream-json", "--verbose",
                "--input-format", "stream-json", "--include-partial-messages",
                "--permission-prompt-tool", "stdio", "--mcp-config", writeMcpConfig(parameters, false).toString()
        ));
        // A sessionId entry in parameters resumes that session, otherwise a new one starts; either
        // way the id passed is host.sessionId().
        arguments.addAll(List.of(parameters.containsKey("sessionId") ? "--resume" : "--session-id", host.sessionId()));
        // The stored connection is used by every later send, and each incoming message is
        // delivered to event.
        connection = host.startProcess(this, arguments, Map.of(), this::event);
        // start waits for the initialize reply before it fills any options from it.
        Map<String, Object> initialized = NativeAgentTransport.await(control(Map.of("subtype", "initialize")));
        choices.put("permissions", List.of(Map.of("value", "default", "name", "Default"),
                Map.of("value", "acceptEdits", "name", "Accept edits"), Map.of("value", "plan", "name", "Plan")));
        String permissionMode = NativeAgentTransport.text(initialized.get("current_permission_mode"));
        // A blank or missing current mode falls back to "default".
        selected.put("permissions", permissionMode.isBlank() ? "default" : permissionMode);
        List<Map<String, String>> models = new ArrayList<>();
        for (Object raw : NativeAgentTransport.list(initialized.get("models"))) {
            Map<String, Object> model = NativeAgentTransport.object(raw);
            String value = NativeAgentTransport.text(model.get("value"));
            // Models with a blank value are skipped, and the display name falls back to the value,
            // so {"value":"x"} becomes name "x", description "x".
            if (value.isBlank()) continue;
            String displayName = NativeAgentTransport.text(model.getOrDefault("displayName", value));
            models.add(Map.of("value", value, "name", displayName.isBlank() ? value : displayName,
                    "description", value));
        }
        // With no usable models the model option is neither offered nor selected, so configure
        // later rejects any model value.
        if (!models.isEmpty()) {
            choices.put("model", models);
            selected.put("model", models.get(0).get("value"));
        }
        if (parameters.containsKey("sessionId")) {
            // Replay runs only after the options are set, so they are in place during replay.
            NativeSessionReplay.replayClaudeSession(this, host, host.sessionId());
        }
    }

    private CompletableFuture<Map<String, Object>> control(Map<String, Object> request) {
        // The id is both the correlation key for connection.request and the request_id in the
        // envelope.
        String id = "claude-" + host.nextId();
        return connection.request(id, Map.of("type", "control_request", "request_id", id, "request", request))
                .thenApply(message -> {
                    // Replies nest twice: the outer response holds the subtype, and the inner
                    // response is the payload returned to callers.
                    Map<String, Object> response = NativeAgentTransport.object(message.get("response"));
                    if ("error".equals(response.get("subtype"))) {
                        // An error subtype fails the future with an IOException carrying the
                        // process's error text instead of returning a payload.
                        throw new CompletionException(new IOException(NativeAgentTransport.text(response.get("error"))));
                    }
                    return NativeAgentTransport.object(response.get("response"));
                });
    }

    @Override
    synchronized CompletableFuture<String> prompt(List<Object> items) throws Exception {
        List<Map<String, Object>> content = new ArrayList<>();
        // The first content block is always the text from promptText; image items are then
        // appended in their original order as base64 blocks.
        content.add(Map.of("type", "text", "text", promptText(items)));
        for (Object raw : items) {
            Map<String, Object> item = NativeAgentTransport.object(raw);
            if ("image".equals(item.get("type"))) {
                content.add(Map.of("type", "image", "source", Map.of("type", "base64",
                        "media_type", NativeAgentTransport.text(item.get("mimeType")),
                        "data", NativeAgentTransport.text(item.get("data")))));
            }
        }
        // The prompt is registered before the send, because event ignores every non-control
        // message while no prompt is running.
        CompletableFuture<String> result = beginPrompt();
        textStreamed = false;
        thoughtStreamed = false;
        try {
            connection.send(Map.of("type", "user", "message", Map.of("role", "user", "content", content)));
        } catch (IOException failure) {
            // A failed send is passed to uncertainPrompt together with the label, and the same
            // future is still returned.
            uncertainPrompt(result, "Claude prompt", failure);
        }
        return result;
    }

    @Override
    void configure(String id, String value) throws Exception {
        if (!List.of("model", "permissions").contains(id)) throw new IOException("Unsupported Claude Code option");
        // The value must match one of the options offered for that id, so nothing reaches the
        // process for an unlisted value.
        if (choices.getOrDefault(id, List.of()).stream().noneMatch(option -> value.equals(option.get("value")))) {
            throw new IOException("Unknown option");
        }
        // super.configure runs only after the process accepts the change; an error reply fails the
        // control future first.
        NativeAgentTransport.await(control(id.equals("model")
                ? Map.of("subtype", "set_model", "model", value)
                : Map.of("subtype", "set_permission_mode", "mode", value)));
        super.configure(id, value);
    }

    @Override
    synchronized void cancel() {
        // A call with no running prompt or after an earlier cancel does nothing, so repeated
        // cancels send a single interrupt.
        CompletableFuture<String> prompt = runningPrompt();
        if (prompt == null || cancelled) return;
        cancelled = true;
        // Pending permission requests for this prompt are cancelled before the interrupt; the turn
        // itself ends later, when a result message arrives while cancelled is set.
        host.cancelPermissions(prompt);
        control(Map.of("subtype", "interrupt")).whenComplete((ignored, failure) -> {
            if (failure != null) uncertainPrompt(prompt, "Claude interrupt", failure);
        });
    }

    private synchronized void event(Map<String, Object> message) {
        CompletableFuture<String> prompt = runningPrompt();
        // Without a running prompt only control requests are handled, so the process still gets an
        // answer (a deny) instead of waiting.
        if (prompt == null && !"control_request".equals(message.get("type"))) return;
        switch (NativeAgentTransport.text(message.get("type"))) {
            case "stream_event" -> {
                Map<String, Object> event = NativeAgentTransport.object(message.get("event"));
                // Each new message clears both flags, so whether deltas streamed is decided per
                // message rather than per turn.
                if ("message_start".equals(event.get("type"))) {
                    textStreamed = false;
                    thoughtStreamed = false;
                }
                Map<String, Object> delta = NativeAgentTransport.object(event.get("delta"));
                if ("text_delta".equals(delta.get("type"))) {
                    textStreamed = true;
                    host.text("agent_message_chunk", NativeAgentTransport.text(delta.get("text")));
                }
                if ("thinking_delta".equals(delta.get("type"))) {
                    thoughtStreamed = true;
                    host.text("agent_thought_chunk", NativeAgentTransport.text(delta.get("thinking")));
                }
            }
            case "assistant", "user" -> {
                Object content = NativeAgentTransport.object(message.get("message")).get("content");
                // Content that is not a list, such as a plain string, is ignored.
                if (!(content instanceof List<?>)) return;
                for (Object raw : NativeAgentTransport.list(content)) {
                    Map<String, Object> block = NativeAgentTransport.object(raw);
                    switch (NativeAgentTransport.text(block.get("type"))) {
                        case "text" -> {
                            // Text is forwarded only from assistant messages, while thinking
                            // blocks are forwarded from either message type.
                            if ("assistant".equals(message.get("type")) && !textStreamed)
                                host.text("agent_message_chunk", NativeAgentTransport.text(block.get("text")));
                        }
                        case "thinking" -> {
                            if (!thoughtStreamed)
                                host.text("agent_thought_chunk", NativeAgentTransport.text(block.get("thinking")));
                        }
                        case "tool_use" -> tool(NativeAgentTransport.text(block.get("id")),
                                NativeAgentTransport.text(block.get("name")), "in_progress", block.get("input"), null);
                        // Results report against the tool_use_id of the earlier tool_use block
                        // under the generic name "Tool", and fail only when is_error is exactly
                        // true.
                        case "tool_result" -> tool(NativeAgentTransport.text(block.get("tool_use_id")), "Tool",
                                Boolean.TRUE.equals(block.get("is_error")) ? "failed" : "completed", null,
                                block.get("content"));
                        default -> {
                        }
                    }
                }
            }
            case "control_request" -> {
                Map<String, Object> request = NativeAgentTransport.object(message.get("request"));
                Object requestId = message.get("request_id");
                // Any subtype other than can_use_tool gets an error reply; if that send fails, the
                // turn is failed.
                if (!"can_use_tool".equals(request.get("subtype"))) {
                    try {
                        connection.send(Map.of("type", "control_response", "response", Map.of(
                                "subtype", "error", "request_id", requestId, "error", "Unsupported control request")));
                    } catch (IOException failure) {
                        failed(failure);
                    }
                    return;
                }
                // A request arriving outside an active, uncancelled turn is denied at once without
                // asking the user.
                if (prompt == null || cancelled) {
                    sendControl(requestId, Map.of("behavior", "deny", "message", "No active authorized turn"));
                    return;
                }
                String tool = NativeAgentTransport.text(request.get("tool_name"));
                Map<String, Object> toolInput = NativeAgentTransport.object(request.get("input"));
                // AskUserQuestion is answered through a question form instead of a permission prompt.
                // Unparseable question lists fall through to the regular permission request; dismissed
                // forms deny the tool call.
                if ("AskUserQuestion".equals(tool) && toolInput.get("questions") instanceof List<?>) {
                    List<AcpQuestion.Item> questions = AcpQuestion.parseRawQuestions(toolInput.get("questions"), true);
                    if (!questions.isEmpty()) {
                        host.question(prompt, tool, questions, response -> {
                            synchronized (NativeClaudeProvider.this) {
                                // The form can be answered after the turn has ended or been
                                // cancelled, so ownership and cancellation are checked again under
                                // the lock.
                                if (response.cancelled() || !ownsPrompt(prompt) || cancelled) {
                                    sendControl(requestId, Map.of("behavior", "deny", "message", "Question dismissed or inactive turn"));
                                    return;
                                }
                                // Keys are question texts; values are the formatted answers. An
                                // unanswered question is omitted.
                                LinkedHashMap<String, String> answers = new LinkedHashMap<>();
                                // Answers are matched by position as well as by item; with two
                                // questions where only the second is answered, the map holds just
                                // that second question's text.
                                for (int i = 0; i < questions.size(); i++) {
                                    AcpQuestion.Item question = questions.get(i);
                                    AcpQuestion.Answer value = response.answerFor(question, i);
                                    if (value != null && value.hasContent()) answers.put(question.question(), value.formattedText());
                                }
                                if (answers.isEmpty()) {
                                    sendControl(requestId, Map.of("behavior", "deny", "message", "No answers provided"));
                                    return;
                                }
                                // The original input is copied and extended with an answers entry,
                                // so toolInput itself is left unchanged.
                                LinkedHashMap<String, Object> updatedInput = new LinkedHashMap<>(toolInput);
                                updatedInput.put("answers", answers);
                                sendControl(requestId, Map.of("behavior", "allow", "updatedInput", updatedInput));
                            }
                        });
                        return;
                    }
                }
                // Allow sends back the original input unchanged; deny applies when the user
                // rejects, when another prompt now owns the turn, or after a cancel.
                host.permission(prompt, tool, "other", NativeAgentTransport.text(request.get("tool_use_id")),
                        request.getOrDefault("input", Map.of()),
                        allowed -> {
                            synchronized (NativeClaudeProvider.this) {
                                sendControl(requestId, allowed && ownsPrompt(prompt) && !cancelled
                                        ? Map.of("behavior", "allow", "updatedInput", request.getOrDefault("input", Map.of()))
                                        : Map.of("behavior", "deny", "message", "Rejected or inactive turn"));
                            }
                        });
            }
            case "result" -> {
                Object outputTokens = NativeAgentTransport.object(message.get("usage")).get("output_tokens");
                // Usage is reported only when output_tokens is a positive number.
                if (outputTokens instanceof Number n && n.longValue() > 0) host.usage(n.longValue());
                // Cancellation wins over errors, so an interrupted turn ends as "cancelled" even
                // if its result is marked as an error.
                if (cancelled) complete("cancelled");
                else if (Boolean.TRUE.equals(message.get("is_error")) || NativeAgentTransport.text(message.get("subtype")).startsWith("error")) {
                    // The failure message is the JSON of errors when that key exists, otherwise
                    // the result text.
                    failed(new IOException(message.containsKey("errors")
                            ? NativeAgentTransport.jsonValue(message.get("errors"))
                            : NativeAgentTransport.text(message.get("result"))));
                }
                else complete("end_turn");
            }
            default -> {
            }
        }
    }

    /**
     * Permission decisions are always wrapped in a success envelope; a failed send fails the
     * running turn.
     */
    private void sendControl(Object requestId, Map<String, Object> response) {
        try {
            connection.send(Map.of("type", "control_response", "response",
                    Map.of("subtype", "success", "request_id", requestId, "response", response)));
        } catch (IOException failure) {
            failed(failure);
        }
    }
}

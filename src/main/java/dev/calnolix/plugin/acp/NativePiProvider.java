/*
 * Connects a Pi CLI running in RPC mode to the host's ACP session. start installs the bundled MCP
 * extension, launches Pi with a per-session file and checks that the extension loaded. It then
 * gathers the models into a selectable choice and replays history when an existing session is
 * resumed. Each prompt is sent as a "prompt" command, and the turn ends through streamed events
 * handled in event, which forwards text, thoughts, usage, tool progress and extension dialogs to
 * the host. The per-turn fields are reset by prompt and read under this object's monitor, which
 * prompt, cancel, event and the dialog callbacks all take.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Relies on the inherited connection, choices, selected and cancelled state and on the prompt
 * lifecycle helpers such as beginPrompt, ownsPrompt, complete and failed.
 */
final class NativePiProvider extends NativeAgentProvider {
    /**
     * Set once a text delta arrives for the current message, so message_end does not resend that
     * text from the final content; cleared on message_start and on each new prompt.
     */
    private boolean textStreamed;
    /**
     * Same rule as textStreamed, for thinking deltas and thinking blocks.
     */
    private boolean thoughtStreamed;
    /**
     * Holds the error message of the latest assistant message that stopped with "error". A
     * successful auto-retry clears it, and settled turns a remaining value into a failed prompt.
     */
    private String lastError;
    /**
     * The ask_user_question call whose follow-up select/input dialogs are answered from one ACP
     * response; null when no such call is open, and replaced when a newer one starts.
     */
    private ActiveAskUser activeAskUser;
    /**
     * Keyed as "provider/id" and kept in insertion order so the model choices follow Pi's order;
     * the values are Pi's raw model maps, reused by set_model and by the image-input check.
     */
    private final Map<String, Map<String, Object>> models = new LinkedHashMap<>();

    /**
     * Per-call answering state: response stays null until the user replies, deferredDialog holds
     * one dialog that arrived earlier, index is the next question to answer, and
     * expectingCustomInput marks that the next input dialog takes typed "Other" text.
     */
    private static final class ActiveAskUser {
        final String callId;
        final List<AcpQuestion.Item> items;
        AcpQuestion.Response response;
        Map<String, Object> deferredDialog;
        int index;
        boolean expectingCustomInput;

        ActiveAskUser(String callId, List<AcpQuestion.Item> items) {
            this.callId = callId;
            this.items = items;
        }
    }

    NativePiProvider(NativeAgentTransport host) {
        super(host);
    }

    @Override
    void start(Map<String, Object> params) throws Exception {
        // The extension is copied into the host directory; Files.copy without options throws if a
        // file already exists at that path.
        Path extension = host.directory().resolve("pi-mcp-extension.mjs");
        try (InputStream resource = NativePiProvider.class.getResourceAsStream("/extensions/pi-mcp-extension.mjs")) {
            // A missing classpath resource aborts start before any process is launched.
            if (resource == null) {
            throw new IOException("Bundled Pi MCP extension is missing");
        }
        Files.copy(resource, extension);
        }
        // Pi stores the session in "<sessionId>.jsonl" under the session directory and loads the
        // copied extension, which finds its MCP config through the environment variable; every
        // unsolicited message goes to event.
        connection = host.startProcess(this, List.of("--mode", "rpc", "--session",
                    host.sessionDirectory().resolve(host.sessionId() + ".jsonl").toString(),
                    "--extension", extension.toString()),
                Map.of("CALNOLIX_PI_MCP_CONFIG", writeMcpConfig(params, false).toString()), this::event);
        // The state is read first because its model decides which choice starts selected.
        Map<String, Object> state = NativeAgentTransport.await(command("get_state", Map.of()));
        // The bundled extension announces itself through its readiness command.
        Map<String, Object> commands = NativeAgentTransport.await(command("get_commands", Map.of()));
        // Only the bundled extension registers this command, so its absence means the extension
        // failed to load and the session cannot use MCP tools.
        if (NativeAgentTransport.list(commands.get("commands")).stream().noneMatch(rawCommand -> "calnolix-mcp-ready".equals(
                        NativeAgentTransport.object(rawCommand).get("name")))) {
            throw new IOException("Pi could not load the bundled Calnolix MCP extension; check CLI diagnostics");
        }
        Map<String, Object> available = NativeAgentTransport.await(command("get_available_models", Map.of()));
        ArrayList<Map<String, String>> options = new ArrayList<>();
        for (Object raw : NativeAgentTransport.list(available.get("models"))) {
            Map<String, Object> model = NativeAgentTransport.object(raw);
            String provider = NativeAgentTransport.text(model.get("provider"));
            String rawModelId = NativeAgentTransport.text(model.get("id"));
            // Models are identified by provider and id together, e.g. provider "p" and id "m" give
            // "p/m", so equal ids from different providers stay distinct.
            String id = provider + "/" + rawModelId;
            models.put(id, model);
            String rawName = NativeAgentTransport.text(model.get("name"));
            // A blank display name falls back to the bare model id, while the description always
            // shows the full key.
            options.add(Map.of("value", id, "name", rawName.isBlank() ? rawModelId : rawName,
                    "description", id));
        }
        // The model choice is published only when Pi reports at least one model.
        if (!options.isEmpty()) {
            choices.put("model", options);
            Map<String, Object> model = NativeAgentTransport.object(state.get("model"));
            String current = NativeAgentTransport.text(model.get("provider")) + "/"
                    + NativeAgentTransport.text(model.get("id"));
            if (models.containsKey(current)) {
                selected.put("model", current);
            }
        }
        // Select the session's current model, even when it is not among the available ones.
        Map<String, Object> model = NativeAgentTransport.object(state.get("model"));
        String current = NativeAgentTransport.text(model.get("provider")) + "/"
                + NativeAgentTransport.text(model.get("id"));
        // A state without provider and id yields "/", which is skipped. Otherwise the current
        // model is registered if absent, so configure and the image check also accept it.
        if (!current.equals("/")) {
            models.putIfAbsent(current, model);
            selected.put("model", current);
        }
        // A sessionId in the parameters means an existing session is being resumed, so its stored
        // messages are replayed to the host.
        if (params.containsKey("sessionId")) {
            Map<String, Object> history = NativeAgentTransport.await(command("get_messages", Map.of()));
            NativeSessionReplay.replayPiMessages(this, host,
                    NativeAgentTransport.list(history.get("messages")));
        }
    }

    private CompletableFuture<Map<String, Object>> command(String type, Map<String, Object> params) {
        // Request ids carry a "pi-" prefix and the host's counter. The parameters are copied so
        // the caller's map is untouched, and id and type overwrite any same-named keys.
        String id = "pi-" + host.nextId();
        LinkedHashMap<String, Object> message = new LinkedHashMap<>(params);
        message.put("id", id);
        message.put("type", type);
        // The future yields only the response's "data" object after the response passes through
        // checked.
        return connection.request(id, message).thenApply(response -> NativeAgentTransport.object(checked(response).get("data")));
    }

    @Override
    synchronized CompletableFuture<String> prompt(List<Object> blocks) throws Exception {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // The text of all blocks becomes one message; image blocks are also sent separately as Pi
        // image attachments.
        params.put("message", promptText(blocks));
        ArrayList<Map<String, Object>> images = new ArrayList<>();
        for (Object raw : blocks) {
            Map<String, Object> block = NativeAgentTransport.object(raw);
            if ("image".equals(block.get("type"))) {
                images.add(Map.of("type", "image", "data", NativeAgentTransport.text(block.get("data")),
                        "mimeType", NativeAgentTransport.text(block.get("mimeType"))));
            }
        }
        if (!images.isEmpty()) {
            // Refuse images unless the current model declares image input.
            Map<String, Object> model = models.getOrDefault(selected.get("model"), Map.of());
            if (!NativeAgentTransport.list(model.get("input")).contains("image")) {
                throw new IOException("The selected Pi model has no verified image input support; select a vision model");
            }
            params.put("images", images);
        }
        // beginPrompt runs before the per-turn fields are reset, and all of it happens under the
        // monitor, so events for the new turn cannot see the previous turn's flags, error or ask
        // tracker.
        CompletableFuture<String> future = beginPrompt();
        textStreamed = false;
        thoughtStreamed = false;
        lastError = null;
        activeAskUser = null;
        // The prompt response only acknowledges the command; a turn that runs the agent completes
        // later on agent_end or agent_settled. Responses for a prompt that is no longer the
        // running one are ignored.
        command("prompt", params).whenComplete((result, failure) -> {
            synchronized (this) {
                if (!ownsPrompt(future)) {
                    return;
                }
                if (failure != null) {
                    uncertainPrompt(future, "Pi prompt", failure);
                } else if ("handled".equals(result.get("disposition")) || Boolean.FALSE.equals(result.get("agentInvoked"))) {
                    // The agent was not invoked, so the prompt completes here.
                    future.complete(cancelled ? "cancelled" : "end_turn");
                }
            }
        });
        return future;
    }

    @Override
    void configure(String id, String value) throws Exception {
        // Only the model option is configurable, and only with a known key. set_model is awaited
        // before the base class records the selection, so a failed switch leaves the selection
        // unchanged.
        if (id.equals("model") && models.containsKey(value)) {
            Map<String, Object> model = models.get(value);
            NativeAgentTransport.await(command("set_model", Map.of("provider", model.get("provider"),
                    "modelId", model.get("id"))));
            super.configure(id, value);
            return;
        }
        throw new IOException("Unknown Pi model");
    }

    @Override
    synchronized void cancel() {
        // Does nothing without a running prompt or when a cancel is already under way; the prompt
        // itself completes as "cancelled" when Pi later settles the turn.
        CompletableFuture<String> future = runningPrompt();
        if (future == null || cancelled) {
            return;
        }
        cancelled = true;
        activeAskUser = null;
        // Open permission requests for this prompt are withdrawn at once, and clearing the ask
        // tracker leaves later select/input dialogs to the decline branches.
        host.cancelPermissions(future);
        // A failed abort leaves the prompt's outcome uncertain.
        command("abort", Map.of()).whenComplete((result, failure) -> {
            if (failure != null) {
                uncertainPrompt(future, "Pi abort", failure);
            }
        });
    }

    /**
     * Precedence is cancellation, then a recorded error, then a normal end_turn; the ask tracker
     * is dropped in every case.
     */
    private void settled() {
        activeAskUser = null;
        if (cancelled) {
            complete("cancelled");
        } else if (lastError != null) {
            failed(new IOException(lastError));
        } else {
            complete("end_turn");
        }
    }

    private synchronized void event(Map<String, Object> message) {
        CompletableFuture<String> future = runningPrompt();
        // With no running prompt, only the four dialog kinds are answered (declined); every other
        // event is dropped.
        if (future == null) {
            // No prompt is pending, so nothing owns extension dialogs; decline
            // them instead of leaving Pi's command open.
            if ("extension_ui_request".equals(message.get("type"))
                    && List.of("confirm", "select", "input", "editor").contains(NativeAgentTransport.text(
                            message.get("method")))) {
                uiResponse(message, false);
            }
            return;
        }
        switch (NativeAgentTransport.text(message.get("type"))) {
            // Flags are reset per message, so each assistant message decides on its own whether
            // its final content still has to be sent.
            case "message_start" -> {
                textStreamed = false;
                thoughtStreamed = false;
            }
            case "message_update" -> {
                Map<String, Object> event = NativeAgentTransport.object(message.get("assistantMessageEvent"));
                if ("text_delta".equals(event.get("type"))) {
                    textStreamed = true;
                    host.text("agent_message_chunk", NativeAgentTransport.text(event.get("delta")));
                }
                if ("thinking_delta".equals(event.get("type"))) {
                    thoughtStreamed = true;
                    host.text("agent_thought_chunk", NativeAgentTransport.text(event.get("delta")));
                }
            }
            // Only assistant messages count. Output tokens are reported only when a positive
            // number, and text or thinking blocks are sent here only if nothing of that kind was
            // streamed for this message.
            case "message_end" -> {
                Map<String, Object> value = NativeAgentTransport.object(message.get("message"));
                if (!"assistant".equals(value.get("role"))) {
                    break;
                }
                Object outTokens = NativeAgentTransport.object(value.get("usage")).get("output");
                if (outTokens instanceof Number n && n.longValue() > 0) {
                    host.usage(n.longValue());
                }
                for (Object raw : NativeAgentTransport.list(value.get("content"))) {
                    Map<String, Object> block = NativeAgentTransport.object(raw);
                    if ("text".equals(block.get("type")) && !textStreamed) {
                        host.text("agent_message_chunk", NativeAgentTransport.text(block.get("text")));
                    }
                    if ("thinking".equals(block.get("type")) && !thoughtStreamed) {
                        host.text("agent_thought_chunk", NativeAgentTransport.text(block.get("thinking")));
                    }
                }
                // Each assistant message that ends in error overwrites the earlier error text.
                if ("error".equals(value.get("stopReason"))) {
                    lastError = NativeAgentTransport.text(value.get("errorMessage"));
                }
            }
            case "tool_execution_start" -> {
                String callId = NativeAgentTransport.text(message.get("toolCallId"));
                String toolName = NativeAgentTransport.text(message.get("toolName"));
                // Every tool start is reported as in progress with its arguments, before any
                // question handling.
                tool(callId, toolName, "in_progress", message.get("args"), null);
                if ("ask_user_question".equals(toolName) && !cancelled) {
                    Map<String, Object> args = NativeAgentTransport.object(message.get("args"));
                    // Questions that parse to no items open no tracker, so the tool's later
                    // dialogs are handled by the generic branches.
                    List<AcpQuestion.Item> items = AcpQuestion.parseRawQuestions(args.get("questions"), true);
                    if (!items.isEmpty()) {
                        ActiveAskUser tracker = new ActiveAskUser(callId, items);
                        activeAskUser = tracker;
                        // The answer callback ignores a tracker that was replaced or cleared. If
                        // the prompt is no longer owned or is cancelled, it stores CANCELLED so
                        // dialogs still pending are declined, and a dialog held while waiting is
                        // answered at once.
                        host.question(future, "AskUserQuestion", items, response -> {
                            synchronized (this) {
                                if (activeAskUser != tracker) {
                                    return; // superseded by a newer ask or turn ended
                                }
                                tracker.response = ownsPrompt(future) && !cancelled
                                        ? response : AcpQuestion.Response.CANCELLED;
                                Map<String, Object> deferred = tracker.deferredDialog;
                                tracker.deferredDialog = null;
                                if (deferred != null) {
                                    answerAskUserDialog(tracker, deferred);
                                }
                            }
                        });
                    }
                }
            }
            case "tool_execution_end" -> {
                String callId = NativeAgentTransport.text(message.get("toolCallId"));
                // The tracker is cleared only when the ending call is the one it tracks, so an
                // unrelated tool end keeps it open.
                if (activeAskUser != null && activeAskUser.callId.equals(callId)) {
                    activeAskUser = null;
                }
                // A tool is reported as failed only when isError is exactly true; otherwise it is
                // completed with its result.
                tool(callId, NativeAgentTransport.text(message.get("toolName")), Boolean.TRUE.equals(message.get("isError"))
                        ? "failed" : "completed", null, message.get("result"));
            }
            case "agent_end" -> {
                // A turn that will be retried resolves later on agent_settled.
                if (!message.containsKey("willRetry")) {
                    settled();
                }
            }
            case "agent_settled" -> settled();
            case "auto_retry_end" -> {
                // A successful retry clears the error left by the failed attempt, so the turn can
                // still end normally.
                if (Boolean.TRUE.equals(message.get("success"))) {
                    lastError = null;
                }
            }
            case "extension_ui_request" -> {
                String method = NativeAgentTransport.text(message.get("method"));
                // Branch order matters: while a question tool is open, its select and input
                // dialogs take this branch before the generic handlers below.
                if (activeAskUser != null && ("select".equals(method) || "input".equals(method))) {
                    // Pi's AskUserQuestion extension drives its multi-question
                    // UI through select/input dialogs; answer them from the
                    // ACP response the user gave us.
                    if (cancelled) {
                        uiResponse(message, false);
                    } else if (activeAskUser.response == null) {
                        // The dialog arrived before the user's answer; hold it
                        // until the answer is known.
                        activeAskUser.deferredDialog = message;
                    } else {
                        answerAskUserDialog(activeAskUser, message);
                    }
                } else if ("confirm".equals(method) && !cancelled) {
                    // Extension confirmations go through the "other" permission lane.
                    host.permission(future, NativeAgentTransport.text(message.get("title")), "other",
                            NativeAgentTransport.text(message.get("id")),
                            unwrappedConfirmDetails(NativeAgentTransport.text(message.get("message"))),
                            allow -> {
                                synchronized (this) {
                                    uiResponse(message, allow && ownsPrompt(future) && !cancelled);
                                }
                            });
                } else if ("select".equals(method) && !cancelled) {
                    // A plain `select` dialog is asked as a structured ACP question
                    // and answered with the chosen text.
                    List<AcpQuestion.Option> options = new ArrayList<>();
                    // Blank option labels are dropped before the question is asked.
                    for (Object rawOpt : NativeAgentTransport.list(message.get("options"))) {
                        String label = NativeAgentTransport.text(rawOpt);
                        if (!label.isBlank()) {
                            options.add(new AcpQuestion.Option(label, "", ""));
                        }
                    }
                    String title = NativeAgentTransport.text(message.get("title"));
                    String questionText = title.isBlank() ? "Select an option" : title;
                    AcpQuestion.Item item = new AcpQuestion.Item("pi-select", "",
                            questionText, options, false, options.isEmpty(), false, false, "");
                    host.question(future, questionText, List.of(item), response -> {
                        synchronized (this) {
                            // A cancelled answer, a replaced prompt, or a cancel in the meantime
                            // declines the dialog instead of sending a value.
                            if (response.cancelled() || !ownsPrompt(future) || cancelled) {
                                uiResponse(message, false);
                                return;
                            }
                            AcpQuestion.Answer ans = response.answerFor(item, 0);
                            String chosen = ans == null ? "" : ans.formattedText();
                            // An answer with no formatted text is sent as a decline, not as an
                            // empty value.
                            if (chosen.isEmpty()) {
                                uiResponse(message, false);
                            } else {
                                uiValueResponse(message, chosen);
                            }
                        }
                    });
                } else if (("input".equals(method) || "editor".equals(method)) && !cancelled) {
                    // A free-text prompt from Pi; return the text the user typed in ACP.
                    String title = NativeAgentTransport.text(message.get("title"));
                    String placeholder = NativeAgentTransport.text(message.get("placeholder"));
                    // Title first, then a default that depends on whether Pi asked for an editor
                    // or a single input.
                    String questionText = !title.isBlank() ? title
                            : "editor".equals(method) ? "Edit text" : "Enter a value";
                    AcpQuestion.Item item = new AcpQuestion.Item("pi-input", "",
                            questionText, List.of(), false, true, false, false, placeholder);
                    host.question(future, questionText, List.of(item), response -> {
                        synchronized (this) {
                            if (response.cancelled() || !ownsPrompt(future) || cancelled) {
                                uiResponse(message, false);
                                return;
                            }
                            AcpQuestion.Answer ans = response.answerFor(item, 0);
                            // Only an answer with content is sent back, as its custom text;
                            // anything else declines.
                            if (ans != null && ans.hasContent()) {
                                uiValueResponse(message, ans.customText());
                            } else {
                                uiResponse(message, false);
                            }
                        }
                    });
                } else if (List.of("confirm", "select", "input", "editor").contains(method)) {
                    uiResponse(message, false);
                }
            }
            default -> {}
        }
    }

    // Confirmation messages may carry JSON text; pass it on parsed, otherwise
    // wrap the raw text in a one-field object.
    private static Object unwrappedConfirmDetails(String rawMessage) {
        // Null and surrounding whitespace are tolerated; only text starting with a brace or
        // bracket is tried as JSON.
        String trimmed = rawMessage == null ? "" : rawMessage.strip();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                return Json.parseObject(trimmed.getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException ignored) {
                // Not valid JSON after all: preserve the exact prompt text below.
            }
        }
        // The fallback keeps the original, unstripped text.
        return Map.of("message", rawMessage == null ? "" : rawMessage);
    }

    // One Pi select/input dialog answers one AskUserQuestion question: answer
    // from the user's response to the current question, then advance to the
    // next question.
    private void answerAskUserDialog(ActiveAskUser tracker, Map<String, Object> dialog) {
        // Declines when the user has not answered, cancelled, or when Pi opens more dialogs than
        // there are questions.
        AcpQuestion.Response response = tracker.response;
        if (response == null || response.cancelled()
                || tracker.index >= tracker.items.size()) {
            uiResponse(dialog, false);
            return;
        }
        AcpQuestion.Item item = tracker.items.get(tracker.index);
        AcpQuestion.Answer ans = response.answerFor(item, tracker.index);
        if (ans == null || !ans.hasContent()) {
            uiResponse(dialog, false);
            return;
        }
        // After the "Other" option was picked, the following `input` dialog
        // receives the custom text.
        String method = NativeAgentTransport.text(dialog.get("method"));
        // This dialog completes the current question, so index advances only now, after the
        // earlier "Other" selection.
        if (tracker.expectingCustomInput && "input".equals(method)) {
            tracker.expectingCustomInput = false;
            tracker.index++;
            uiValueResponse(dialog, ans.customText());
            return;
        }
        // Example: options A, B and C with B and C chosen and custom text "x" give "2,3; x".
        // Labels that match no option are skipped, and if none match the formatted answer is sent
        // instead.
        if (item.multiSelect()) {
            // Multi-select answers are the 1-based option positions, optionally
            // followed by the free-form text.
            List<String> indices = new ArrayList<>();
            for (String selected : ans.selectedOptions()) {
                int idx = optionIndex(item, selected);
                if (idx >= 0) {
                    indices.add(String.valueOf(idx + 1));
                }
            }
            String value;
            if (!indices.isEmpty()) {
                String joined = String.join(",", indices);
                value = ans.customText().isEmpty() ? joined : joined + "; " + ans.customText();
            } else {
                value = ans.formattedText();
            }
            tracker.index++;
            uiValueResponse(dialog, value);
            return;
        }
        // Reply with the dialog's own rendered option text at the selected
        // option's position, falling back to the option label.
        List<Object> dialogOptions = NativeAgentTransport.list(dialog.get("options"));
        // Only the first selection is used. The reply is the dialog's entry at that option's
        // position, e.g. position 1 sends the dialog's second entry, or the label itself when the
        // dialog lists fewer entries.
        if (!ans.selectedOptions().isEmpty()) {
            String selected = ans.selectedOptions().get(0);
            int optIdx = optionIndex(item, selected);
            if (optIdx >= 0) {
                tracker.index++;
                String reply = optIdx < dialogOptions.size()
                        ? NativeAgentTransport.text(dialogOptions.get(optIdx)) : selected;
                uiValueResponse(dialog, reply);
                return;
            }
        }
        // index is not advanced here, because the next input dialog still belongs to this
        // question.
        if (!ans.customText().isEmpty()) {
            // "Other" is the option appended after the question's own choices;
            // the custom text follows in the next `input` dialog.
            tracker.expectingCustomInput = true;
            // With three options, "Other" is position 3: the dialog's fourth entry, or "4. Type
            // something." when the dialog lists only three.
            int otherIdx = item.options().size();
            String otherReply = otherIdx < dialogOptions.size()
                    ? NativeAgentTransport.text(dialogOptions.get(otherIdx))
                    : (otherIdx + 1) + ". Type something.";
            uiValueResponse(dialog, otherReply);
            return;
        }
        uiResponse(dialog, false);
    }

    /**
     * Exact label match with the first hit winning; -1 means the label is not one of the item's
     * options.
     */
    private static int optionIndex(AcpQuestion.Item item, String label) {
        for (int i = 0; i < item.options().size(); i++) {
            if (item.options().get(i).label().equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null value is sent as an empty string. A send failure fails the running prompt rather than
     * propagating to the caller.
     */
    private void uiValueResponse(Map<String, Object> request, String value) {
        try {
            connection.send(Map.of("type", "extension_ui_response", "id", request.get("id"),
                "value", Objects.requireNonNullElse(value, "")));
        } catch (IOException failure) {
            failed(failure);
        }
    }

    /**
     * The reply answers the dialog with the same request id; allow gives confirmed true and
     * cancelled false, and a failed send fails the prompt.
     */
    private void uiResponse(Map<String, Object> request, boolean allow) {
        try {
            // A decline is reported both as not confirmed and as cancelled.
            connection.send(Map.of("type", "extension_ui_response", "id", request.get("id"),
                "confirmed", allow, "cancelled", !allow));
        } catch (IOException failure) {
            failed(failure);
        }
    }
}

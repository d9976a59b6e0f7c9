/*
 * Base for one native CLI session that the transport presents as ACP. It holds at most one running
 * prompt future: beginPrompt creates it, and complete, failed, uncertainPrompt or close settle it.
 * The cancelled flag is reset for each new prompt. Subclasses fill in the configuration choices
 * and selected values, which are read back as ACP select options. Tool reports become tool_call or
 * tool_call_update notifications, depending on whether their id has been seen before. Static
 * helpers turn ACP prompt blocks and MCP server lists into the text and config shapes the CLIs
 * take.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.json.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * One native CLI session behind a {@link NativeAgentTransport}: translates ACP session requests to
 * the CLI's own protocol and its events back to ACP updates. Subclasses hold the protocol; this
 * class holds the running prompt, the configuration choices, tool-call bookkeeping and the MCP
 * server hand-over. Prompt state is guarded by this object's monitor.
 */
abstract class NativeAgentProvider {
    /** Option names shown for the configuration ids the providers use. */
    private static final Map<String, String> OPTION_NAMES = Map.of(
            "model", "Model", "permissions", "Permissions", "effort", "Reasoning effort");
    /**
     * Maps each configuration id to its ACP option category; configOptions gives any id not listed
     * here the category other.
     */
    private static final Map<String, String> OPTION_CATEGORIES = Map.of(
            "model", "model", "permissions", "mode", "effort", "thought_level");

    final NativeAgentTransport host;
    /**
     * Assigned after construction and possibly still null; close skips it while it is null.
     */
    NativeJsonlConnection connection;
    /** Per configuration id, the offered values as {value, name[, description]} maps. */
    final Map<String, List<Map<String, String>>> choices = new LinkedHashMap<>();
    /** Per configuration id, the current value. */
    final Map<String, String> selected = new LinkedHashMap<>();
    /** Whether the running prompt was cancelled; reset by {@link #beginPrompt()}. */
    boolean cancelled;
    /**
     * The single prompt in flight. Once its future is done, a new prompt may begin.
     */
    private CompletableFuture<String> running;
    /**
     * Tool-call ids that have already been opened. The set has its own lock because tool does not
     * synchronize on this object.
     */
    private final Set<String> announcedTools = new HashSet<>();

    NativeAgentProvider(NativeAgentTransport host) {
        this.host = host;
    }

    /** Starts the CLI for session/new ({@code params} without sessionId) or session/resume. */
    abstract void start(Map<String, Object> params) throws Exception;

    /** Sends one ACP prompt; the future completes with the ACP stop reason. */
    abstract CompletableFuture<String> prompt(List<Object> blocks) throws Exception;

    /** Asks the CLI to stop the running prompt; the prompt's future reports the outcome. */
    abstract void cancel();

    /**
     * Records a new value of a configuration option; subclasses tell the CLI first.
     *
     * @throws IOException when the option or value is not offered
     */
    synchronized void configure(String id, String value) throws Exception {
        // The value must be one of those offered for that id, so an id with no choices rejects
        // every value. value must not be null, because equals is called on it.
        if (choices.getOrDefault(id, List.of()).stream().noneMatch(option -> value.equals(option.get("value")))) {
            throw new IOException("Unknown option");
        }
        selected.put(id, value);
    }

    /** The options in ACP session-configuration form. */
    synchronized List<Map<String, Object>> configOptions() {
        var options = new ArrayList<Map<String, Object>>();
        choices.forEach((id, values) -> {
            var option = new LinkedHashMap<String, Object>();
            option.put("id", id);
            option.put("name", OPTION_NAMES.getOrDefault(id, id));
            option.put("category", OPTION_CATEGORIES.getOrDefault(id, "other"));
            option.put("type", "select");
            // With nothing selected, the first offered value is reported as current. For example,
            // model offering a then b shows a.
            option.put("currentValue", selected.getOrDefault(id, values.isEmpty() ? "" : values.get(0).get("value")));
            // Only the list is copied; the value maps inside it are still shared with choices.
            option.put("options", List.copyOf(values));
            options.add(option);
        });
        return options;
    }

    /** Ends the session: a running prompt fails and the CLI is stopped. */
    void close() {
        synchronized (this) {
            if (running != null && !running.isDone()) {
                running.completeExceptionally(new IOException("Native agent session closed"));
            }
        }
        // Only the prompt update needs the monitor; the connection is closed after the monitor is
        // released, so it is not held while the connection closes.
        if (connection != null) {
            connection.close();
        }
    }

    /** The CLI connection broke or a write failed: the running prompt fails with the cause. */
    synchronized void failed(Throwable failure) {
        if (running != null && !running.isDone()) {
            // A prompt that has already finished keeps its outcome; only an unfinished one takes
            // the failure.
            running.completeExceptionally(failure);
        }
    }

    /**
     * Registers a new prompt as the running one.
     *
     * @throws IOException while another prompt is still running
     */
    synchronized CompletableFuture<String> beginPrompt() throws IOException {
        // A finished prompt may be replaced, so a new prompt can start as soon as the previous
        // future completes, whatever its outcome.
        if (running != null && !running.isDone()) {
            throw new IOException("A prompt is already running");
        }
        // cancelled is cleared under the same lock that creates the future, so a cancel meant for
        // the previous prompt cannot carry over into this one.
        cancelled = false;
        running = new CompletableFuture<>();
        return running;
    }

    /** The running prompt, or null when none is. */
    synchronized CompletableFuture<String> runningPrompt() {
        return running != null && !running.isDone() ? running : null;
    }

    /** Whether prompt is the running one and not yet settled. */
    synchronized boolean ownsPrompt(CompletableFuture<String> prompt) {
        // The comparison is by identity, so a future from an earlier prompt is never taken for the
        // current one.
        return prompt != null && prompt == running && !prompt.isDone();
    }

    /**
     * A request about the prompt failed after the CLI may have started the turn (a lost send, a
     * failed interrupt): the prompt fails with a message that the turn's effects are unknown.
     */
    synchronized void uncertainPrompt(CompletableFuture<String> prompt, String action, Throwable failure) {
        // A failure that belongs to a prompt that has already settled or been replaced is ignored.
        if (!ownsPrompt(prompt)) {
            return;
        }
        prompt.completeExceptionally(new IOException(action + " failed; the agent may still be working on this turn: "
                + AcpClient.failureDetails(failure), NativeAgentTransport.unwrap(failure)));
    }

    /** Settles the running prompt with an ACP stop reason. */
    synchronized void complete(String stopReason) {
        // complete has no effect on a future that is already done, so a stop reason that arrives
        // after a failure or an earlier completion is dropped.
        if (running != null) {
            running.complete(stopReason);
        }
    }

    /**
     * The prompt's text for a CLI that takes one message: text blocks as they are, embedded text
     * resources quoted with their URI, other resources and links named. Images are sent separately
     * by the providers.
     */
    static String promptText(List<Object> blocks) {
        var parts = new ArrayList<String>();
        for (var raw : blocks) {
            var block = NativeAgentTransport.object(raw);
            switch (NativeAgentTransport.text(block.get("type"))) {
                case "text" -> parts.add(NativeAgentTransport.text(block.get("text")));
                case "resource" -> {
                    var resource = NativeAgentTransport.object(block.get("resource"));
                    var uri = NativeAgentTransport.text(resource.get("uri"));
                    if (resource.get("text") instanceof String text) {
                        parts.add("Attached " + uri + ":\n```\n" + text + "\n```");
                    } else {
                        parts.add("[Attached file " + uri + " (" + NativeAgentTransport.text(resource.get("mimeType"))
                                + ")]");
                    }
                }
                case "resource_link" -> parts.add("[Attached file " + NativeAgentTransport.text(block.get("name"))
                        + ": " + NativeAgentTransport.text(block.get("uri")) + "]");
                default -> {
                }
            }
        }
        // Parts are separated by a blank line; with no usable blocks the result is an empty
        // string.
        return String.join("\n\n", parts);
    }

    /**
     * Reports a tool call: the first report of an id opens it ({@code tool_call}) with its title and
     * input, later ones update it ({@code tool_call_update}). A non-null result becomes the call's
     * content.
     */
    void tool(String id, String title, String status, Object input, Object result) {
        var update = new LinkedHashMap<String, Object>();
        boolean opened;
        synchronized (announcedTools) {
            // add returns true only for the first report of an id, so exactly one report opens
            // each call even when two threads report the same id.
            opened = announcedTools.add(id);
        }
        update.put("sessionUpdate", opened ? "tool_call" : "tool_call_update");
        update.put("toolCallId", id);
        if (opened) {
            update.put("title", title.isBlank() ? "Tool" : title);
            update.put("kind", "other");
        }
        update.put("status", status);
        // A null input or result leaves its key out, so an update carries only what was given.
        if (input != null) {
            update.put("rawInput", input);
        }
        if (result != null) {
            update.put("content", NativeToolContent.from(result));
        }
        host.update(update);
    }

    /** Reports a known tool call's new status and result. */
    void toolUpdate(String id, String status, Object result) {
        // If the id was never opened, this report opens it with the title Tool and no input.
        tool(id, "Tool", status, null, result);
    }

    /**
     * Writes the session's MCP servers, in the form the CLI's {@code --mcp-config} file takes, to
     * the session's temporary directory.
     */
    Path writeMcpConfig(Map<String, Object> params, boolean codexShape) throws IOException {
        // The file name is fixed, so each call overwrites the previous config in that directory.
        var file = host.directory().resolve("mcp-config.json");
        Files.writeString(file, Json.stringify(Map.of("mcpServers", mcpServers(params, codexShape))));
        return file;
    }

    /**
     * The ACP {@code mcpServers} of session/new or session/resume, keyed by server name. HTTP
     * servers become {@code {type:"http", url, headers}} or, in Codex's shape,
     * {@code {url, http_headers}}; stdio servers {@code {command, args, env}}. Names are reduced to
     * letters, digits, '_' and '-'.
     */
    static Map<String, Object> mcpServers(Map<String, Object> params, boolean codexShape) {
        var servers = new LinkedHashMap<String, Object>();
        for (var raw : NativeAgentTransport.list(params.get("mcpServers"))) {
            var server = NativeAgentTransport.object(raw);
            // Every other character becomes '_'. So "my server" and "my.server" both become
            // my_server, and the second is skipped as a duplicate, as is any name that ends up
            // blank.
            var name = NativeAgentTransport.text(server.get("name")).replaceAll("[^A-Za-z0-9_-]", "_");
            if (name.isBlank() || servers.containsKey(name)) {
                continue;
            }
            var entry = new LinkedHashMap<String, Object>();
            var url = NativeAgentTransport.text(server.get("url"));
            // A server with a url is treated as HTTP whatever else it holds; only a server without
            // a url becomes a stdio entry.
            if (!url.isBlank()) {
                var headers = pairs(server.get("headers"));
                if (!codexShape) {
                    // A missing type, or http, gives http; any other type the server gives is
                    // passed through unchanged. Codex's shape has no type key.
                    entry.put("type", "http".equals(server.get("type")) || !server.containsKey("type")
                            ? "http" : NativeAgentTransport.text(server.get("type")));
                }
                entry.put("url", url);
                entry.put(codexShape ? "http_headers" : "headers", headers);
            } else {
                entry.put("command", NativeAgentTransport.text(server.get("command")));
                entry.put("args", NativeAgentTransport.list(server.get("args")).stream().map(String::valueOf).toList());
                entry.put("env", pairs(server.get("env")));
            }
            servers.put(name, entry);
        }
        return servers;
    }

    /** ACP's [{name, value}] list as a map. */
    private static Map<String, String> pairs(Object raw) {
        var out = new LinkedHashMap<String, String>();
        for (var item : NativeAgentTransport.list(raw)) {
            var pair = NativeAgentTransport.object(item);
            var key = NativeAgentTransport.text(pair.get("name"));
            // Entries with a blank name are dropped, and when a name repeats its last value is
            // kept.
            if (!key.isBlank()) {
                out.put(key, NativeAgentTransport.text(pair.get("value")));
            }
        }
        return out;
    }

    /**
     * A CLI response, or the failure it reports: a JSON-RPC {@code error} or a
     * {@code "success": false} reply.
     *
     * @throws CompletionException wrapping an IOException with the CLI's message
     */
    static Map<String, Object> checked(Map<String, Object> response) {
        var error = response.get("error");
        // Any non-null error fails, and so does success set to false. A response with no error and
        // success missing or true passes.
        if (error != null || Boolean.FALSE.equals(response.get("success"))) {
            var message = error instanceof Map<?, ?> map
                    ? NativeAgentTransport.text(map.get("message"))
                    : NativeAgentTransport.text(error);
            // The unchecked wrapper lets this be thrown from inside a lambda, such as a future's
            // stage, without a throws clause.
            throw new CompletionException(new IOException(message.isBlank() ? "Native agent request failed" : message));
        }
        return response;
    }
}

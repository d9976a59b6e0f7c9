/*
 * Replays stored conversation history from three formats into the host and provider, using the
 * same text, image and tool calls that live output uses. replayCodexTurns walks turns and their
 * items, and replayPiMessages walks role-tagged messages. replayClaudeSession finds a JSONL
 * transcript under a config directory, reads it line by line within size and line caps, and hands
 * each parsed record to replayClaudeRecord. Text goes out through host.text with a chunk kind and
 * images through host.image. Tool calls start through provider.tool, and results arrive through
 * provider.toolUpdate keyed by the same call id. Everything is replayed in stored order, so a call
 * is announced before its result only when the history stores it first.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.json.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NativeSessionReplay {
    private static final String USER_CHUNK = "user_message_chunk";
    private static final String AGENT_CHUNK = "agent_message_chunk";
    private static final String THOUGHT_CHUNK = "agent_thought_chunk";
    private static final String STATUS_IN_PROGRESS = "in_progress";
    private static final String STATUS_COMPLETED = "completed";
    private static final String STATUS_FAILED = "failed";
    private static final String PROJECTS_DIR = "projects";
    private static final String DEFAULT_CLAUDE_DIR = ".claude";
    private static final String JSONL_SUFFIX = ".jsonl";
    /**
     * Files larger than this 16 MiB cap are skipped whole rather than truncated.
     */
    private static final long MAX_CLAUDE_HISTORY_BYTES = 16L * 1024L * 1024L;
    /**
     * Reading stops after this many lines, and blank and unparsable lines count toward it; any
     * records after the cap are dropped without notice.
     */
    private static final int MAX_CLAUDE_HISTORY_LINES = 50_000;
    /**
     * Depth 2 from the projects directory reaches files inside its direct subfolders, as in
     * projects/<folder>/<id>.jsonl, and goes no deeper.
     */
    private static final int MAX_PROJECT_WALK_DEPTH = 2;
    /**
     * Item types replayed as tool calls; any other type not matched earlier in replayCodexItem
     * produces no output.
     */
    private static final Set<String> CODEX_TOOL_TYPES =
            Set.of("commandExecution", "fileChange", "mcpToolCall", "dynamicToolCall", "webSearch");

    private NativeSessionReplay() {}

    /**
     * Items are replayed turn by turn in list order, so output order matches the stored
     * conversation.
     */
    static void replayCodexTurns(
            NativeAgentProvider provider, NativeAgentTransport host, List<Object> turns) {
        for (Object rawTurn : turns) {
            var turn = NativeAgentTransport.object(rawTurn);
            for (Object rawItem : NativeAgentTransport.list(turn.get("items"))) {
                replayCodexItem(provider, host, NativeAgentTransport.object(rawItem));
            }
        }
    }

    private static void replayCodexItem(
            NativeAgentProvider provider, NativeAgentTransport host, Map<String, Object> item) {
        var type = NativeAgentTransport.text(item.get("type"));
        // A user message may mix text blocks and image blocks, and images must be data URLs; other
        // block types are ignored.
        if ("userMessage".equals(type)) {
            for (Object rawBlock : NativeAgentTransport.list(item.get("content"))) {
                var block = NativeAgentTransport.object(rawBlock);
                if ("text".equals(block.get("type"))) {
                    host.text(USER_CHUNK, NativeAgentTransport.text(block.get("text")));
                } else if ("image".equals(block.get("type"))) {
                    emitDataUrlImage(host, NativeAgentTransport.text(block.get("url")));
                }
            }
            return;
        }
        if ("reasoning".equals(type)) {
            // Summary parts are emitted before content parts, and each non-blank part becomes its
            // own newline-terminated thought chunk.
            emitJoinedLines(host, THOUGHT_CHUNK, NativeAgentTransport.list(item.get("summary")));
            emitJoinedLines(host, THOUGHT_CHUNK, NativeAgentTransport.list(item.get("content")));
            return;
        }
        if ("agentMessage".equals(type)) {
            host.text(AGENT_CHUNK, NativeAgentTransport.text(item.get("text")));
            return;
        }
        if (!CODEX_TOOL_TYPES.contains(type)) {
            return;
        }
        var id = NativeAgentTransport.text(item.get("id"));
        var toolName = NativeAgentTransport.text(item.get("tool"));
        var command = NativeAgentTransport.text(item.get("command"));
        // The title prefers the tool name, then the command text, then the item type. For example,
        // a commandExecution with command "ls" and no tool is titled "ls".
        var title = !toolName.isBlank() ? toolName : !command.isBlank() ? command : type;
        var rawStatus = NativeAgentTransport.text(item.get("status"));
        // Either a raw status of "failed" or any non-null error gives failed. Otherwise
        // "inProgress" or "in_progress" maps to in_progress, and every other value, such as
        // "declined" or an empty status, maps to completed.
        var status =
                !"failed".equals(rawStatus) && item.get("error") == null
                        ? ("inProgress".equals(rawStatus) || "in_progress".equals(rawStatus)
                                ? STATUS_IN_PROGRESS
                                : STATUS_COMPLETED)
                        : STATUS_FAILED;
        // The first key present wins even when its value is null, so an explicit "arguments": null
        // still hides "command".
        var input =
                item.containsKey("arguments")
                        ? item.get("arguments")
                        : item.containsKey("command")
                                ? item.get("command")
                                : item.containsKey("changes")
                                        ? item.get("changes")
                                        : item.get("query");
        // A non-null error takes precedence over any output; otherwise result, aggregatedOutput,
        // then contentItems is chosen by key presence.
        var result =
                item.get("error") != null
                        ? item.get("error")
                        : item.containsKey("result")
                                ? item.get("result")
                                : item.containsKey("aggregatedOutput")
                                        ? item.get("aggregatedOutput")
                                        : item.get("contentItems");
        provider.tool(id, title, status, input, result);
    }

    static void replayPiMessages(
            NativeAgentProvider provider, NativeAgentTransport host, List<Object> messages) {
        for (Object rawMessage : messages) {
            var message = NativeAgentTransport.object(rawMessage);
            var role = NativeAgentTransport.text(message.get("role"));
            // Unknown roles are skipped. A toolResult updates the call with the matching
            // toolCallId, and it is marked failed only when isError is exactly Boolean true.
            switch (role) {
                case "user" -> replayPiUserContent(host, message.get("content"));
                case "assistant" -> replayPiAssistantContent(provider, host, message.get("content"));
                case "toolResult" -> provider.toolUpdate(
                        NativeAgentTransport.text(message.get("toolCallId")),
                        Boolean.TRUE.equals(message.get("isError")) ? STATUS_FAILED : STATUS_COMPLETED,
                        message.get("content"));
                default -> {}
            }
        }
    }

    private static void replayPiUserContent(NativeAgentTransport host, Object content) {
        // Plain-string content becomes one user chunk, and any other shape that is not a list is
        // dropped.
        if (content instanceof String text) {
            host.text(USER_CHUNK, text);
            return;
        }
        if (!(content instanceof List<?>)) {
            return;
        }
        for (Object rawBlock : NativeAgentTransport.list(content)) {
            var block = NativeAgentTransport.object(rawBlock);
            var type = NativeAgentTransport.text(block.get("type"));
            if ("text".equals(type)) {
                host.text(USER_CHUNK, NativeAgentTransport.text(block.get("text")));
            } else if ("image".equals(type)) {
                // These images carry mimeType and data directly, unlike the data URL and base64
                // source shapes handled elsewhere.
                host.image(
                        USER_CHUNK,
                        NativeAgentTransport.text(block.get("mimeType")),
                        NativeAgentTransport.text(block.get("data")));
            }
        }
    }

    private static void replayPiAssistantContent(
            NativeAgentProvider provider, NativeAgentTransport host, Object content) {
        if (!(content instanceof List<?>)) {
            return;
        }
        for (Object rawBlock : NativeAgentTransport.list(content)) {
            var block = NativeAgentTransport.object(rawBlock);
            switch (NativeAgentTransport.text(block.get("type"))) {
                case "thinking" -> host.text(THOUGHT_CHUNK, NativeAgentTransport.text(block.get("thinking")));
                // Tool calls start as in progress with no result, and a later toolResult message
                // moves them to completed or failed.
                case "toolCall" -> provider.tool(
                        NativeAgentTransport.text(block.get("id")),
                        NativeAgentTransport.text(block.get("name")),
                        STATUS_IN_PROGRESS,
                        block.get("arguments"),
                        null);
                case "text" -> host.text(AGENT_CHUNK, NativeAgentTransport.text(block.get("text")));
                default -> {}
            }
        }
    }

    static void replayClaudeSession(
            NativeAgentProvider provider, NativeAgentTransport host, String sessionId) {
        // Without a session id there is no file name to look for, so nothing is replayed.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        var sessionFile = findClaudeSessionFile(host.launch().environment(), sessionId);
        if (sessionFile == null) {
            return;
        }
        // An IOException from the checks or from reading ends the replay quietly, and records
        // already emitted stay emitted.
        try {
            // The symlink check comes first because Files.isRegularFile follows links by default
            // and would accept a linked target.
            if (Files.isSymbolicLink(sessionFile)
                    || !Files.isRegularFile(sessionFile)
                    || Files.size(sessionFile) > MAX_CLAUDE_HISTORY_BYTES) {
                return;
            }
            try (BufferedReader reader =
                    Files.newBufferedReader(sessionFile, StandardCharsets.UTF_8)) {
                String line;
                int lines = 0;
                // The counter includes blank and malformed lines, so the cap limits lines read,
                // not records replayed.
                while ((line = reader.readLine()) != null && lines < MAX_CLAUDE_HISTORY_LINES) {
                    lines++;
                    if (line.isBlank()) {
                        continue;
                    }
                    Map<String, Object> record;
                    // A malformed line is skipped without ending the replay; only a
                    // RuntimeException from parsing or the object conversion is caught.
                    try {
                        record = NativeAgentTransport.object(
                                Json.parseObject(line.getBytes(StandardCharsets.UTF_8)));
                    } catch (RuntimeException ignored) {
                        continue;
                    }
                    replayClaudeRecord(provider, host, record);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Sidechain and meta records are skipped, as is any type other than user or assistant. User
     * content may be a plain string or a block list, while assistant content is used only as a
     * block list.
     */
    static void replayClaudeRecord(
            NativeAgentProvider provider, NativeAgentTransport host, Map<String, Object> record) {
        if (Boolean.TRUE.equals(record.get("isSidechain"))
                || Boolean.TRUE.equals(record.get("isMeta"))) {
            return;
        }
        var type = NativeAgentTransport.text(record.get("type"));
        if (!"user".equals(type) && !"assistant".equals(type)) {
            return;
        }
        var message = NativeAgentTransport.object(record.get("message"));
        var content = message.get("content");
        if ("user".equals(type)) {
            if (content instanceof String text) {
                host.text(USER_CHUNK, text);
                return;
            }
            if (!(content instanceof List<?>)) {
                return;
            }
            for (Object rawBlock : NativeAgentTransport.list(content)) {
                var block = NativeAgentTransport.object(rawBlock);
                switch (NativeAgentTransport.text(block.get("type"))) {
                    case "text" -> host.text(USER_CHUNK, NativeAgentTransport.text(block.get("text")));
                    // Tool results arrive inside user records here. They update the call that an
                    // earlier assistant tool_use started with the same id.
                    case "tool_result" -> provider.toolUpdate(
                            NativeAgentTransport.text(block.get("tool_use_id")),
                            Boolean.TRUE.equals(block.get("is_error")) ? STATUS_FAILED : STATUS_COMPLETED,
                            block.get("content"));
                    // Only base64 image sources are replayed, and other source types produce
                    // nothing.
                    case "image" -> emitClaudeImage(host, NativeAgentTransport.object(block.get("source")));
                    default -> {}
                }
            }
            return;
        }
        if (!(content instanceof List<?>)) {
            return;
        }
        for (Object rawBlock : NativeAgentTransport.list(content)) {
            var block = NativeAgentTransport.object(rawBlock);
            switch (NativeAgentTransport.text(block.get("type"))) {
                case "thinking" -> host.text(THOUGHT_CHUNK, NativeAgentTransport.text(block.get("thinking")));
                case "tool_use" -> provider.tool(
                        NativeAgentTransport.text(block.get("id")),
                        NativeAgentTransport.text(block.get("name")),
                        STATUS_IN_PROGRESS,
                        block.get("input"),
                        null);
                case "text" -> host.text(AGENT_CHUNK, NativeAgentTransport.text(block.get("text")));
                default -> {}
            }
        }
    }

    private static Path findClaudeSessionFile(Map<String, String> environment, String sessionId) {
        var configDir = resolveClaudeConfigDir(environment);
        var projectsDir = configDir.resolve(PROJECTS_DIR);
        // A projects directory reached through a link is refused rather than walked.
        if (!Files.isDirectory(projectsDir) || Files.isSymbolicLink(projectsDir)) {
            return null;
        }
        var targetName = sessionId + JSONL_SUFFIX;
        // Files.walk does not follow links by default, and the filter also drops linked entries.
        // If several folders hold the same file name, whichever the walk meets first is used.
        try (var entries = Files.walk(projectsDir, MAX_PROJECT_WALK_DEPTH)) {
            return entries.filter(
                            path ->
                                    !Files.isSymbolicLink(path)
                                            && Files.isRegularFile(path)
                                            && targetName.equals(path.getFileName().toString()))
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * The order of precedence is CLAUDE_CONFIG_DIR from the launch environment, then from this
     * process, then .claude under the launch HOME, and finally .claude under the JVM user.home.
     */
    private static Path resolveClaudeConfigDir(Map<String, String> environment) {
        var explicit = environment.get("CLAUDE_CONFIG_DIR");
        if (explicit != null && !explicit.isBlank()) {
            return Path.of(explicit);
        }
        var processEnv = System.getenv("CLAUDE_CONFIG_DIR");
        if (processEnv != null && !processEnv.isBlank()) {
            return Path.of(processEnv);
        }
        var home = environment.get("HOME");
        if (home != null && !home.isBlank()) {
            return Path.of(home, DEFAULT_CLAUDE_DIR);
        }
        return Path.of(System.getProperty("user.home"), DEFAULT_CLAUDE_DIR);
    }

    /**
     * Parts are sent one per call rather than joined into a single string, and blank parts are
     * dropped.
     */
    private static void emitJoinedLines(
            NativeAgentTransport host, String kind, List<Object> parts) {
        for (var raw : parts) {
            var line = NativeAgentTransport.text(raw);
            if (!line.isBlank()) {
                host.text(kind, line + "\n");
            }
        }
    }

    private static void emitClaudeImage(NativeAgentTransport host, Map<String, Object> source) {
        if ("base64".equals(source.get("type"))) {
            host.image(
                    USER_CHUNK,
                    NativeAgentTransport.text(source.get("media_type")),
                    NativeAgentTransport.text(source.get("data")));
        }
    }

    /**
     * For "data:image/png;base64,AAAA" the comma sits at index 21 and the prefix ends with
     * ";base64". The MIME type is then substring(5, 14), which is "image/png", and the payload is
     * "AAAA".
     */
    private static void emitDataUrlImage(NativeAgentTransport host, String url) {
        var comma = url.indexOf(',');
        // The check comma <= 5 rejects a missing comma (indexOf returns -1) and also an empty
        // header right after "data:".
        if (!url.startsWith("data:")
                || comma <= 5
                || !url.substring(0, comma).endsWith(";base64")) {
            return;
        }
        var mimeType = url.substring(5, comma - ";base64".length());
        host.image(USER_CHUNK, mimeType, url.substring(comma + 1));
    }
}

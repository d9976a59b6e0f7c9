/*
 * Emulates an ACP agent process in memory for native providers. Bytes written to stdin are split
 * on newlines, parsed as JSON objects and handed to a single request thread. Replies and
 * notifications are serialized into a bounded queue that callers read back through stdout.
 * session/new and session/resume tear down any earlier provider, create a temporary directory and
 * start the provider for the launch protocol. That provider then calls back into update,
 * permission, question, reply and startProcess. Pending permission and question requests stay in a
 * shared map until a client response, completion of their scope future, or stopProvider answers
 * them.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Presents a Codex, Claude Code, or Pi native process through the same ACP transport boundary as
 * adapter-backed processes. Newline-delimited ACP messages written to stdin are dispatched to a
 * provider that translates them to its native protocol.
 */
final class NativeAgentTransport implements AcpTransport {
    /** Starts the executable that holds a native provider session open. */
    @FunctionalInterface
    interface ProcessStarter {
        /**
         * Receives the spec built by startProcess; the default constructor binds this to
         * AcpProcessTransport.start.
         */
        AcpTransport start(AgentLaunchSpec launch) throws IOException;
    }

    /**
     * The scope future's completion retires the entry. answer receives the client's result map, or
     * an empty map when the entry is retired without a reply.
     */
    private record PendingPermission(
            CompletableFuture<?> scope, Consumer<Map<String, Object>> answer) {}

    private final AgentLaunchSpec launch;
    private final ProcessStarter starter;
    /**
     * Holds the outgoing JSON-RPC lines that stdout exposes; errors carries provider stderr bytes
     * for stderr.
     */
    private final MessageStream output = new MessageStream();
    private final MessageStream errors = new MessageStream();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Shared counter behind nextId, used both by providers and for permission and question request
     * ids.
     */
    private final AtomicLong ids = new AtomicLong();
    /**
     * One worker with a 64-slot queue runs requests one at a time in arrival order. When the queue
     * is full or shut down, execute is rejected, and the stdin write then throws.
     */
    private final ExecutorService requests =
            new ThreadPoolExecutor(
                    1,
                    1,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(64),
                    work -> {
                        Thread thread = new Thread(work, "calnolix-native-agent-requests");
                        // Daemon, so a stuck request never keeps the JVM alive.
                        thread.setDaemon(true);
                        return thread;
                    });
    /**
     * Keyed by the generated "native-permission-N" or "native-question-N" ids; permission and
     * question share the cap of 8 entries, checked before each put.
     */
    private final Map<String, PendingPermission> permissions = new ConcurrentHashMap<>();
    private final OutputStream input =
            new OutputStream() {
                // Collects the bytes of the current line; the synchronized write methods guard it.
                private final ByteArrayOutputStream line = new ByteArrayOutputStream();

                @Override
                public synchronized void write(int value) throws IOException {
                    if (closed.get()) {
                        throw new IOException("Native provider is closed");
                    }
                    // The newline ends a message and is not buffered. Parsing runs on the writer's
                    // thread, so a line that is not a JSON object makes this write call throw.
                    if (value == '\n') {
                        byte[] bytes = line.toByteArray();
                        line.reset();
                        Map<String, Object> message = object(Json.parseObject(bytes));
                        try {
                            requests.execute(() -> dispatch(message));
                        } catch (RejectedExecutionException failure) {
                            throw new IOException(
                                    "Native request queue is full or closed", failure);
                        }
                    } else {
                        // 32 MiB per request line
                        if (line.size() >= 33554432) {
                            throw new IOException("Native request exceeds size limit");
                        }
                        line.write(value);
                    }
                }

                @Override
                public synchronized void write(byte[] bytes, int offset, int length)
                        throws IOException {
                    // Funnels each byte through write(int), so splitting and the size limit apply
                    // the same way; the reentrant lock keeps a whole array together against other
                    // writers.
                    for (int index = offset; index < offset + length; index++) {
                        write(bytes[index] & 0xff);
                    }
                }
            };
    /**
     * Volatile because provider threads and event callbacks read these while the request thread
     * replaces them.
     */
    private volatile NativeAgentProvider provider;
    private volatile String sessionId;
    private Path temporaryDirectory;

    NativeAgentTransport(AgentLaunchSpec launch) {
        // Starts real processes through AcpProcessTransport.start.
        this(launch, AcpProcessTransport::start);
    }

    NativeAgentTransport(AgentLaunchSpec launch, ProcessStarter starter) {
        this.launch = launch;
        this.starter = starter;
    }

    /**
     * A message without a method is a client response to a permission or question request. It is
     * matched by the string form of its id, and unknown ids are ignored. A missing result becomes
     * an empty map, which a permission answer reads as a refusal.
     */
    private void dispatch(Map<String, Object> request) {
        Object id = request.get("id");
        try {
            if (!request.containsKey("method")) {
                PendingPermission callback = permissions.remove(String.valueOf(id));
                if (callback != null) {
                    callback.answer().accept(object(request.get("result")));
                }
                return;
            }
            String method = String.valueOf(request.get("method"));
            Map<String, Object> params = object(request.get("params"));
            switch (method) {
                // Answered with fixed capabilities; no provider or session is needed.
                case "initialize" -> reply(id, Map.of(
                        "protocolVersion", 1L,
                        "agentInfo", Map.of(
                                "name", displayName(),
                                "title", displayName(),
                                "version", "native"),
                        "agentCapabilities", Map.of(
                                "sessionCapabilities", Map.of("resume", Map.of()),
                                "mcpCapabilities", Map.of("http", true),
                                "promptCapabilities", Map.of(
                                        "image", true,
                                        "embeddedContext", true))));
                case "session/new", "session/resume" -> {
                    // Stopping first answers the old session's pending requests, closes its
                    // provider and removes its temporary directory.
                    stopProvider();
                    sessionId =
                            "session/resume".equals(method)
                                    ? text(params.get("sessionId"))
                                    : UUID.randomUUID().toString();
                    // Ids must be 1 to 128 letters, digits, underscores or hyphens. "abc-1"
                    // passes, while "../x" fails. A missing or non-string resume id becomes "",
                    // which also fails.
                    if (!sessionId.matches("[a-zA-Z0-9_-]{1,128}")) {
                        throw new IOException("Invalid native session ID");
                    }
                    Files.createDirectories(launch.workingDirectory());
                    temporaryDirectory =
                            Files.createTempDirectory(launch.workingDirectory(), "native-agent-");
                    // Each provider gets this transport so it can emit updates and start
                    // processes.
                    provider =
                            switch (launch.protocol()) {
                                case CODEX -> new NativeCodexProvider(this);
                                case CLAUDE -> new NativeClaudeProvider(this);
                                case PI -> new NativePiProvider(this);
                                default -> throw new IOException("Unsupported native provider");
                            };
                    try {
                        provider.start(params);
                        // close may run while start is in progress; the recheck turns that case
                        // into a failure instead of a success reply.
                        if (closed.get()) {
                            throw new IOException("Native provider closed during startup");
                        }
                    } catch (Exception failure) {
                        // Clears the half-started provider and its directory; the rethrow reaches
                        // the outer catch, which sends an error for this id.
                        stopProvider();
                        throw failure;
                    }
                    reply(
                            id,
                            Map.of(
                                    "sessionId",
                                    sessionId,
                                    "configOptions",
                                    provider.configOptions()));
                }
                case "session/prompt" -> {
                    requireSession(params);
                    // The reply is sent when the prompt future completes, possibly on another
                    // thread. The request thread is free meanwhile to handle session/cancel.
                    provider
                            .prompt(list(params.get("prompt")))
                            .whenComplete(
                                    (reason, failure) -> {
                                        if (failure == null) {
                                            reply(id, Map.of("stopReason", reason));
                                        } else {
                                            error(id, failure);
                                        }
                                    });
                }
                case "session/set_config_option" -> {
                    requireSession(params);
                    provider.configure(text(params.get("configId")), text(params.get("value")));
                    reply(id, Map.of("configOptions", provider.configOptions()));
                }
                // Treated as a notification: no reply is sent even when an id is present.
                case "session/cancel" -> {
                    requireSession(params);
                    provider.cancel();
                }
                default -> error(id, new IOException("This native provider does not support " + method));
            }
        } catch (Exception failure) {
            // Restores the interrupt flag, for example after shutdownNow interrupts an await,
            // before reporting the error.
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            error(id, failure);
        }
    }

    private void requireSession(Map<String, Object> params) throws IOException {
        // Objects.equals requires an exact match, so a non-string or stale sessionId is rejected.
        if (provider == null || !Objects.equals(sessionId, params.get("sessionId"))) {
            throw new IOException("Unknown native session");
        }
    }

    /**
     * Synchronized with stopProvider, so a replaced provider cannot start a process once provider
     * no longer equals owner. The argument list is launch.command() followed by arguments. Caller
     * environment entries override launch entries with the same key. The events and stderr
     * callbacks drop output once the transport closes or owner is superseded.
     */
    synchronized NativeJsonlConnection startProcess(
            NativeAgentProvider owner,
            List<String> arguments,
            Map<String, String> environment,
            Consumer<Map<String, Object>> events)
            throws IOException {
        if (closed.get() || provider != owner) {
            throw new IOException("Native session is closed");
        }
        ArrayList<String> argv = new ArrayList<>(launch.command());
        argv.addAll(arguments);
        LinkedHashMap<String, String> env = new LinkedHashMap<>(launch.environment());
        env.putAll(environment);
        AcpTransport process =
                starter.start(new AgentLaunchSpec(argv, launch.workingDirectory(), env));
        return new NativeJsonlConnection(
                process,
                event -> {
                    if (!closed.get() && provider == owner) {
                        events.accept(event);
                    }
                },
                bytes -> {
                    if (!closed.get() && provider == owner) {
                        errors.offer(bytes);
                    }
                },
                owner::failed);
    }

    AgentLaunchSpec launch() {
        return launch;
    }

    Path directory() {
        return temporaryDirectory;
    }

    /**
     * For CLAUDE this resolves to native-sessions/claude under the working directory; it is
     * created on each call.
     */
    Path sessionDirectory() throws IOException {
        Path path =
                launch.workingDirectory()
                        .resolve("native-sessions")
                        .resolve(launch.protocol().name().toLowerCase(Locale.ROOT));
        Files.createDirectories(path);
        return path;
    }

    /**
     * Providers may overwrite the id; later updates and requireSession checks use the new value.
     */
    void sessionId(String id) {
        sessionId = id;
    }

    String sessionId() {
        return sessionId;
    }

    /**
     * The first id handed out is 1.
     */
    long nextId() {
        return ids.incrementAndGet();
    }

    /**
     * Wraps the payload in a session/update notification tagged with the current session id.
     */
    void update(Map<String, Object> update) {
        emit(
                Map.of(
                        "jsonrpc",
                        "2.0",
                        "method",
                        "session/update",
                        "params",
                        Map.of("sessionId", sessionId, "update", update)));
    }

    /**
     * Empty text is skipped; text must be non-null, since isEmpty is called on it.
     */
    void text(String kind, String text) {
        if (!text.isEmpty()) {
            update(
                    Map.of(
                            "sessionUpdate",
                            kind,
                            "content",
                            Map.of("type", "text", "text", text)));
        }
    }

    /**
     * Only payloads with an image/ MIME type and non-empty data are forwarded; anything else is
     * dropped without notice.
     */
    void image(String kind, String mimeType, String data) {
        if (mimeType != null && mimeType.startsWith("image/") && data != null && !data.isEmpty()) {
            update(
                    Map.of(
                            "sessionUpdate",
                            kind,
                            "content",
                            Map.of("type", "image", "mimeType", mimeType, "data", data)));
        }
    }

    void plan(List<?> entries) {
        update(Map.of("sessionUpdate", "plan", "entries", entries));
    }

    /**
     * Counts of zero or less are not reported.
     */
    void usage(long outputTokens) {
        if (outputTokens > 0) {
            update(Map.of("sessionUpdate", "usage_update", "outputTokens", outputTokens));
        }
    }

    /**
     * The request is refused at once with false if scope is done or 8 requests are pending.
     * Otherwise the decision is true only when the outcome is "selected" with optionId "allow" or
     * "allow_always". A reject, a cancellation, or the empty map from retirement all yield false.
     */
    void permission(
            CompletableFuture<?> scope,
            String title,
            String kind,
            String callId,
            Object details,
            Consumer<Boolean> decision) {
        if (scope.isDone() || permissions.size() >= 8) {
            decision.accept(false);
            return;
        }
        String id = "native-permission-" + nextId();
        PendingPermission permission =
                new PendingPermission(
                        scope,
                        result -> {
                            Map<String, Object> outcome = object(result.get("outcome"));
                            Object selectedOption = outcome.get("optionId");
                            decision.accept(
                                    "selected".equals(outcome.get("outcome"))
                                            && ("allow".equals(selectedOption)
                                                    || "allow_always".equals(selectedOption)));
                        });
        permissions.put(id, permission);
        // If scope completed after the isDone check, this callback runs immediately, removes the
        // entry and answers false. The containsKey check then skips emitting a request that nobody
        // would answer.
        scope.whenComplete((result, failure) -> retirePermission(id, permission));
        if (!permissions.containsKey(id)) return;
        emit(
                Map.of(
                        "jsonrpc",
                        "2.0",
                        "id",
                        id,
                        "method",
                        "session/request_permission",
                        "params",
                        Map.of(
                                "sessionId",
                                sessionId,
                                "toolCall",
                                Map.of(
                                        "title",
                                        title,
                                        "kind",
                                        kind,
                                        "toolCallId",
                                        callId,
                                        "rawInput",
                                        details),
                                "options",
                                List.of(
                                        Map.of(
                                                "optionId",
                                                "allow",
                                                "name",
                                                "Allow once",
                                                "kind",
                                                "allow_once"),
                                        Map.of(
                                                "optionId",
                                                "allow_always",
                                                "name",
                                                "Allow for this session",
                                                "kind",
                                                "allow_always"),
                                        Map.of(
                                                "optionId",
                                                "reject",
                                                "name",
                                                "Reject",
                                                "kind",
                                                "reject_once")))));
    }

    /**
     * Uses the same registration pattern as permission. A null or empty item list, a finished
     * scope or a full map reports CANCELLED without emitting anything.
     */
    void question(
            CompletableFuture<?> scope,
            String title,
            List<AcpQuestion.Item> items,
            Consumer<AcpQuestion.Response> callback) {
        if (scope.isDone() || items == null || items.isEmpty() || permissions.size() >= 8) {
            callback.accept(AcpQuestion.Response.CANCELLED);
            return;
        }
        String id = "native-question-" + nextId();
        PendingPermission pending =
                new PendingPermission(
                        scope,
                        result -> callback.accept(AcpQuestion.fromResponseResult(result)));
        permissions.put(id, pending);
        scope.whenComplete((result, failure) -> retirePermission(id, pending));
        if (!permissions.containsKey(id)) return;
        emit(
                Map.of(
                        "jsonrpc",
                        "2.0",
                        "id",
                        id,
                        "method",
                        "session/request_question",
                        "params",
                        AcpQuestion.toRequestParams(sessionId, title, items)));
    }

    /**
     * Compares scope by identity, so only requests registered with this exact future are retired.
     */
    void cancelPermissions(CompletableFuture<?> scope) {
        permissions.forEach(
                (id, permission) -> {
                    if (permission.scope() == scope) retirePermission(id, permission);
                });
    }

    private void retirePermission(String id, PendingPermission permission) {
        // remove(id, permission) lets only one path answer each entry, whether a client reply,
        // scope completion or stopProvider gets there first.
        if (permissions.remove(id, permission)) permission.answer().accept(Map.of());
    }

    /**
     * A null id marks a notification, which gets no reply.
     */
    void reply(Object id, Object result) {
        if (id != null) {
            emit(Map.of("jsonrpc", "2.0", "id", id, "result", result));
        }
    }

    void error(Object id, Throwable failure) {
        if (id == null) {
            return;
        }
        // -32603 is the JSON-RPC internal error code; unwrap makes the message describe the root
        // cause rather than a future wrapper.
        emit(
                Map.of(
                        "jsonrpc",
                        "2.0",
                        "id",
                        id,
                        "error",
                        Map.of(
                                "code",
                                -32603L,
                                "message",
                                AcpClient.failureDetails(unwrap(failure)))));
    }

    private void emit(Map<String, Object> message) {
        // Messages emitted after close are discarded.
        if (!closed.get()) {
            output.offer((Json.stringify(message) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private String displayName() {
        return switch (launch.protocol()) {
            case CODEX -> "Codex";
            case CLAUDE -> "Claude Code";
            case PI -> "Pi";
            default -> "Agent";
        };
    }

    /**
     * Pending requests are answered with empty maps before the provider closes, so provider
     * threads waiting on decisions are released. Walking in reverse order deletes children before
     * their parent directories.
     */
    private synchronized void stopProvider() {
        permissions.forEach(this::retirePermission);
        NativeAgentProvider previous = provider;
        provider = null;
        if (previous != null) previous.close();
        if (temporaryDirectory != null) {
            try (var paths = Files.walk(temporaryDirectory)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            } catch (IOException ignored) {
                // Cleanup is best effort.
            }
            temporaryDirectory = null;
        }
    }

    @Override
    public InputStream stdout() {
        return output;
    }

    @Override
    public InputStream stderr() {
        return errors;
    }

    @Override
    public OutputStream stdin() {
        return input;
    }

    @Override
    public boolean isAlive() {
        return !closed.get();
    }

    @Override
    public void terminate(Duration grace) {
        // The grace period is not used; shutdown happens immediately.
        close();
    }

    @Override
    public void close() {
        // compareAndSet makes close run only once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // shutdownNow interrupts the running dispatch and drops queued requests before the
        // provider is stopped.
        requests.shutdownNow();
        stopProvider();
        output.close();
        errors.close();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        if (value == null) {
            return Map.of();
        }
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("Native protocol value must be an object");
        }
        return (Map<String, Object>) map;
    }

    static List<Object> list(Object value) {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> values)) {
            throw new IllegalArgumentException("Native protocol value must be an array");
        }
        // Returns a mutable copy, so callers may change it.
        return new ArrayList<>(values);
    }

    /**
     * Maps and lists are re-serialized as JSON; anything else goes through String.valueOf, so null
     * becomes "null".
     */
    static String jsonValue(Object value) {
        if (value instanceof Map<?, ?>) {
            return Json.stringify(object(value));
        }
        if (value instanceof List) {
            return Json.stringify(list(value));
        }
        return String.valueOf(value);
    }

    /**
     * Non-string values, null included, become "".
     */
    static String text(Object value) {
        return value instanceof String string ? string : "";
    }

    /**
     * Peels nested ExecutionException and CompletionException wrappers; a wrapper without a cause
     * is returned as it is.
     */
    static Throwable unwrap(Throwable value) {
        return value instanceof ExecutionException || value instanceof CompletionException
                        ? value.getCause() == null ? value : unwrap(value.getCause())
                        : value;
    }

    /**
     * Waits at most 15 seconds; a TimeoutException propagates to the caller.
     */
    static <T> T await(CompletableFuture<T> value) throws Exception {
        return value.get(15, TimeUnit.SECONDS);
    }

    /**
     * Each offer queues one chunk, and reads consume chunk by chunk through current and position.
     * Up to 64 chunks may wait in the queue.
     */
    private static final class MessageStream extends InputStream {
        private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(64);
        private volatile boolean ended;
        private byte[] current = new byte[0];
        private int position;

        void offer(byte[] bytes) {
            if (ended) {
                return;
            }
            try {
                // The producer waits up to 2 seconds for room. If the reader has not drained the
                // queue by then, the stream is ended and everything still queued is dropped.
                if (!queue.offer(bytes, 2, TimeUnit.SECONDS)) {
                    close();
                }
            } catch (InterruptedException failure) {
                Thread.currentThread().interrupt();
                close();
            }
        }

        @Override
        public int read() throws IOException {
            while (position >= current.length) {
                // End of stream is reported only after the queue drains. An empty chunk just loops
                // back to this check.
                if (ended && queue.isEmpty()) {
                    return -1;
                }
                try {
                    current = queue.take();
                    position = 0;
                } catch (InterruptedException failure) {
                    Thread.currentThread().interrupt();
                    throw new IOException(failure);
                }
            }
            return current[position++] & 0xff;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            // Blocks only for the first byte, then copies the rest of the current chunk without
            // waiting. For a 10-byte chunk and a length of 4, it returns 4 and leaves position at
            // 4.
            int first = read();
            if (first < 0) {
                return -1;
            }
            bytes[offset] = (byte) first;
            int size = Math.min(length - 1, current.length - position);
            System.arraycopy(current, position, bytes, offset + 1, size);
            position += size;
            return size + 1;
        }

        @Override
        public void close() {
            ended = true;
            // Clearing drops unread chunks. The empty sentinel wakes a reader blocked in take,
            // which then sees ended with an empty queue and returns -1.
            queue.clear();
            queue.offer(new byte[0]);
        }
    }
}

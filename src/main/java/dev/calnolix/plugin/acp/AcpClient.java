/*
 * Runs one JSON-RPC 2.0 exchange with an agent over its stdin and stdout, one JSON object per
 * line. Outgoing requests get increasing numeric IDs and a future stored in a shared pending map.
 * A daemon reader thread parses each stdout line and does one of three things: it completes the
 * matching future, it forwards a session/update notification to the listener, or it hands an agent
 * request to a single worker thread to be answered. A second daemon thread keeps the latest stderr
 * lines for error messages. Closing, or the reader reaching end of stream, fails every pending
 * future and shuts the transport down once, guarded by the closed flag.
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
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The client side of one Agent Client Protocol connection: newline-delimited JSON-RPC 2.0 over the
 * agent's stdio. {@link #start} launches the agent (a process for ACP agents, a
 * {@link NativeAgentTransport} for native CLIs) and completes {@code initialize} before returning.
 */
final class AcpClient implements AutoCloseable {
    static final long PROTOCOL_VERSION = 1L;
    /** Longest line read from the agent; native transports accept requests of the same size. */
    static final int MAX_LINE_CHARS = 32 * 1024 * 1024;
    /**
     * Bounds the wait for the initialize answer; past it, start fails with an AcpException and the
     * agent is stopped.
     */
    private static final Duration INITIALIZE_TIMEOUT = Duration.ofSeconds(15);
    /**
     * Applies to authenticate and every session call made through call; prompts go through send
     * directly and have no limit.
     */
    private static final Duration SESSION_TIMEOUT = Duration.ofSeconds(60);
    /**
     * Number of recent stderr lines kept; the oldest is dropped first.
     */
    private static final int DIAGNOSTIC_LINES = 20;

    /** A session the agent opened, with the configuration options it offers. */
    record Session(String sessionId, List<Map<String, Object>> configOptions) {
        /**
         * List.copyOf keeps the record unchanged if the caller's list is later modified, and it
         * rejects a null list or null elements.
         */
        Session {
            Objects.requireNonNull(sessionId, "sessionId");
            configOptions = List.copyOf(configOptions);
        }
    }

    private final AcpTransport transport;
    private final AcpListener listener;
    private final BufferedWriter writer;
    /**
     * Futures of requests not yet answered, keyed by the ID's decimal string; a reply is matched
     * by String.valueOf of its id field.
     */
    private final Map<String, CompletableFuture<Map<String, Object>>> pending = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first request ID 1, so IDs are never 0.
     */
    private final AtomicLong ids = new AtomicLong();
    /**
     * Set once, by close or by the reader at end of stream; write refuses to send after it, and
     * the reader treats stream errors after it as expected.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guarded by its own monitor, since the stderr thread adds lines while the stdout thread reads
     * the last one.
     */
    private final ArrayDeque<String> diagnostics = new ArrayDeque<>();
    /**
     * A single thread answers agent requests one at a time, in the order they arrived.
     */
    private final ExecutorService agentRequests = Executors.newSingleThreadExecutor(task -> {
        var thread = new Thread(task, "calnolix-acp-agent-requests");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Empty until initialize stores the agent's answer.
     */
    private volatile Map<String, Object> agentCapabilities = Map.of();
    private volatile Map<String, Object> agentInfo = Map.of();
    private volatile List<AcpAuthMethod> authMethods = List.of();

    /**
     * Both readers start before initialize is sent, so the reply and any early stderr output are
     * consumed from the start; as daemons they never keep the JVM alive.
     */
    private AcpClient(AcpTransport transport, AcpListener listener) {
        this.transport = transport;
        this.listener = listener;
        this.writer = new BufferedWriter(new OutputStreamWriter(transport.stdin(), StandardCharsets.UTF_8));
        var reader = new Thread(this::readMessages, "calnolix-acp-agent-stdout");
        reader.setDaemon(true);
        reader.start();
        var errors = new Thread(this::readDiagnostics, "calnolix-acp-agent-stderr");
        errors.setDaemon(true);
        errors.start();
    }

    /**
     * Starts the agent and initializes the connection.
     *
     * @throws IOException  when the agent cannot be started or the connection breaks
     * @throws AcpException when the agent refuses {@code initialize} or answers too late
     */
    static AcpClient start(AgentLaunchSpec launch, AcpListener listener) throws IOException, AcpException {
        Objects.requireNonNull(launch, "launch");
        Objects.requireNonNull(listener, "listener");
        // Only ACP launches run as a plain process; every other protocol goes through
        // NativeAgentTransport.
        AcpTransport transport = launch.protocol() == AgentProtocol.ACP
                ? AcpProcessTransport.start(launch)
                : new NativeAgentTransport(launch);
        var client = new AcpClient(transport, listener);
        // start returns only once initialize has succeeded; on any failure the client is closed,
        // which terminates the agent, before the failure is rethrown.
        try {
            client.initialize();
            return client;
        } catch (IOException | AcpException | RuntimeException failure) {
            client.close();
            throw failure;
        }
    }

    /** A message for the user, without stack traces; wrappers are looked through. */
    static String failureDetails(Throwable failure) {
        // Examples: a TimeoutException gives the fixed text; an AcpException with message "Denied"
        // and code 401 gives "Denied (401)"; an exception with no message gives its simple class
        // name.
        var cause = NativeAgentTransport.unwrap(Objects.requireNonNull(failure, "failure"));
        if (cause instanceof TimeoutException) {
            return "The agent did not answer in time";
        }
        var message = cause.getMessage();
        if (message == null || message.isBlank()) {
            message = cause.getClass().getSimpleName();
        }
        if (cause instanceof AcpException acp && acp.code() != null) {
            message = message + " (" + acp.code() + ")";
        }
        return message;
    }

    /**
     * Declares no file system or terminal support. It then requires the agent to answer with
     * exactly PROTOCOL_VERSION; a missing, non-numeric or different value aborts start.
     */
    private void initialize() throws IOException, AcpException {
        var params = new LinkedHashMap<String, Object>();
        params.put("protocolVersion", PROTOCOL_VERSION);
        params.put("clientCapabilities", Map.of("fs", Map.of("readTextFile", false, "writeTextFile", false),
                "terminal", false));
        params.put("clientInfo", Map.of("name", "calnolix", "title", "Calnolix", "version", "1.0.0"));
        var result = call("initialize", params, INITIALIZE_TIMEOUT);
        if (!(result.get("protocolVersion") instanceof Number version) || version.longValue() != PROTOCOL_VERSION) {
            throw new AcpException("The agent speaks an unsupported ACP version: " + result.get("protocolVersion"));
        }
        agentCapabilities = NativeAgentTransport.object(result.get("agentCapabilities"));
        agentInfo = NativeAgentTransport.object(result.get("agentInfo"));
        var methods = new ArrayList<AcpAuthMethod>();
        for (var raw : NativeAgentTransport.list(result.get("authMethods"))) {
            var method = NativeAgentTransport.object(raw);
            var env = new LinkedHashMap<String, String>();
            // Environment values are turned into text with String.valueOf, so a number 3 becomes
            // "3".
            NativeAgentTransport.object(method.get("env")).forEach((key, value) -> env.put(key, String.valueOf(value)));
            methods.add(new AcpAuthMethod(NativeAgentTransport.text(method.get("id")),
                    NativeAgentTransport.text(method.get("name")), NativeAgentTransport.text(method.get("description")),
                    "terminal".equals(method.get("type")) ? AcpAuthMethod.Kind.TERMINAL : AcpAuthMethod.Kind.AGENT,
                    NativeAgentTransport.list(method.get("args")).stream().map(String::valueOf).toList(), env));
        }
        authMethods = List.copyOf(methods);
    }

    /** The agent's display name from {@code initialize}, or empty. */
    String agentTitle() {
        var title = NativeAgentTransport.text(agentInfo.get("title"));
        // A blank title falls back to the name.
        return title.isBlank() ? NativeAgentTransport.text(agentInfo.get("name")) : title;
    }

    List<AcpAuthMethod> authMethods() {
        return authMethods;
    }

    boolean promptImages() {
        return Boolean.TRUE.equals(promptCapabilities().get("image"));
    }

    boolean promptEmbeddedContext() {
        return Boolean.TRUE.equals(promptCapabilities().get("embeddedContext"));
    }

    /** Whether MCP servers may be handed over by HTTP URL. */
    boolean mcpHttp() {
        return Boolean.TRUE.equals(NativeAgentTransport.object(agentCapabilities.get("mcpCapabilities")).get("http"));
    }

    private Map<String, Object> promptCapabilities() {
        return NativeAgentTransport.object(agentCapabilities.get("promptCapabilities"));
    }

    void authenticate(String methodId) throws IOException, AcpException {
        call("authenticate", Map.of("methodId", methodId), SESSION_TIMEOUT);
    }

    /** Opens a session working in cwd with the given MCP servers. */
    Session newSession(Path cwd, List<Map<String, Object>> mcpServers) throws IOException, AcpException {
        // The requested ID is empty, so an answer without sessionId ends in the no-session-ID
        // error.
        return open("session/new", Map.of("cwd", cwd.toAbsolutePath().toString(), "mcpServers", mcpServers), "");
    }

    /** Whether the agent lists its past sessions and resumes them ({@code sessionCapabilities}). */
    boolean resumesSessions() {
        var sessions = NativeAgentTransport.object(agentCapabilities.get("sessionCapabilities"));
        // Only presence is checked: both keys must be non-null, whatever their values.
        return sessions.get("list") != null && sessions.get("resume") != null;
    }

    /** The agent's past sessions in cwd, first page, as it lists them; malformed entries are skipped. */
    List<AcpSessionSummary> listSessions(Path cwd) throws IOException, AcpException {
        // Only the cwd is sent, so this asks for the first page and no cursor follows up.
        var result = call("session/list", Map.of("cwd", cwd.toAbsolutePath().toString()), SESSION_TIMEOUT);
        var sessions = new ArrayList<AcpSessionSummary>();
        for (var raw : NativeAgentTransport.list(result.get("sessions"))) {
            try {
                var entry = NativeAgentTransport.object(raw);
                sessions.add(new AcpSessionSummary(NativeAgentTransport.text(entry.get("sessionId")),
                        NativeAgentTransport.text(entry.get("title")), NativeAgentTransport.text(entry.get("updatedAt"))));
            } catch (IllegalArgumentException malformed) {
                // An entry without a usable ID cannot be resumed.
            }
        }
        return sessions;
    }

    /**
     * Resumes a past session; the agent may replay its history as session updates before it
     * answers.
     */
    Session resumeSession(String sessionId, Path cwd, List<Map<String, Object>> mcpServers)
            throws IOException, AcpException {
        return open("session/resume", Map.of("sessionId", sessionId, "cwd", cwd.toAbsolutePath().toString(),
                "mcpServers", mcpServers), sessionId);
    }

    /** A session/new or session/resume call; an answer without an ID keeps the requested one. */
    private Session open(String method, Map<String, Object> params, String requested) throws IOException, AcpException {
        var result = call(method, params, SESSION_TIMEOUT);
        var sessionId = NativeAgentTransport.text(result.getOrDefault("sessionId", requested));
        // Blank covers a new session answered without an ID as well as an agent that returns an
        // empty string.
        if (sessionId.isBlank()) {
            throw new AcpException("The agent returned no session ID");
        }
        return new Session(sessionId, configOptions(result));
    }

    /**
     * Sends a prompt; the future completes with the stop reason when the turn ends, or fails with
     * the agent's error.
     */
    CompletableFuture<String> prompt(String sessionId, List<Map<String, Object>> blocks) {
        // There is no timeout here: a turn can run as long as the agent needs. The future fails on
        // an agent error or when the connection closes.
        return send("session/prompt", Map.of("sessionId", sessionId, "prompt", blocks))
                .thenApply(result -> NativeAgentTransport.text(result.get("stopReason")));
    }

    /** Asks the agent to end the running turn; the prompt's future reports how it ended. */
    void cancel(String sessionId) throws IOException {
        // A notification without an id, so no future waits and no answer comes back.
        write(Map.of("jsonrpc", "2.0", "method", "session/cancel", "params", Map.of("sessionId", sessionId)));
    }

    /** Changes one configuration option and returns all options as they now stand. */
    List<Map<String, Object>> setConfigOption(String sessionId, String configId, String value)
            throws IOException, AcpException {
        return configOptions(call("session/set_config_option",
                Map.of("sessionId", sessionId, "configId", configId, "value", value), SESSION_TIMEOUT));
    }

    private static List<Map<String, Object>> configOptions(Map<String, Object> result) {
        var options = new ArrayList<Map<String, Object>>();
        for (var raw : NativeAgentTransport.list(result.get("configOptions"))) {
            options.add(NativeAgentTransport.object(raw));
        }
        return options;
    }

    private Map<String, Object> call(String method, Map<String, Object> params, Duration timeout)
            throws IOException, AcpException {
        try {
            // Blocks the caller. After a timeout the future stays in pending until a late reply or
            // the connection's close completes it.
            return send(method, params).get(timeout.toNanos(), TimeUnit.NANOSECONDS);
        } catch (TimeoutException late) {
            throw new AcpException("The agent did not answer " + method + " in time", late);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + method, interrupted);
        } catch (ExecutionException failed) {
            // The original AcpException or IOException is rethrown as is; any other cause becomes
            // an IOException with the failureDetails text.
            var cause = failed.getCause();
            if (cause instanceof AcpException acp) {
                throw acp;
            }
            if (cause instanceof IOException io) {
                throw io;
            }
            throw new IOException(failureDetails(cause), cause);
        }
    }

    private CompletableFuture<Map<String, Object>> send(String method, Map<String, Object> params) {
        var id = ids.incrementAndGet();
        var future = new CompletableFuture<Map<String, Object>>();
        // Registered before the write, so a reply that arrives at once still finds its future.
        pending.put(Long.toString(id), future);
        // Removing by key and value drops only this exact future.
        future.whenComplete((result, failure) -> pending.remove(Long.toString(id), future));
        try {
            write(Map.of("jsonrpc", "2.0", "id", id, "method", method, "params", params));
        } catch (IOException failure) {
            // A write failure is reported through the future instead of being thrown, so callers
            // meet every failure in the same place.
            future.completeExceptionally(failure);
        }
        return future;
    }

    private void write(Map<String, Object> message) throws IOException {
        var line = Json.stringify(message);
        // The monitor keeps whole lines from callers, the request worker and cancel from
        // interleaving, and the closed check inside it stops writes once shutdown has begun.
        synchronized (writer) {
            if (closed.get()) {
                throw new IOException("The agent connection is closed");
            }
            writer.write(line);
            writer.write('\n');
            // Flushed per message so the agent sees each line without waiting for the buffer to
            // fill.
            writer.flush();
        }
    }

    private void readMessages() {
        Throwable failure = null;
        // Malformed UTF-8 is reported instead of replaced, so a corrupt stream ends the connection
        // rather than producing garbled JSON; lines are limited to MAX_LINE_CHARS.
        try (var lines = new BoundedLineReader(new InputStreamReader(transport.stdout(),
                StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)), MAX_LINE_CHARS)) {
            String line;
            while ((line = lines.readLine()) != null) {
                if (!line.isBlank()) {
                    receive(Json.parseObject(line));
                }
            }
            // End of stream without close counts as a failure, with the newest stderr line
            // appended, as in "The agent ended the connection: <last line>".
            if (!closed.get()) {
                failure = new IOException("The agent ended the connection" + lastDiagnostic());
            }
        } catch (IOException | RuntimeException broken) {
            // Errors caused by close shutting the streams are not reported as failures.
            failure = closed.get() ? null : broken;
        }
        var reason = failure == null ? new IOException("The agent connection is closed") : failure;
        // Every waiting request fails, with the real cause when there is one.
        pending.values().forEach(future -> future.completeExceptionally(reason));
        // Shuts down only if close has not already done so; the flag makes shutdown run once.
        if (closed.compareAndSet(false, true)) {
            shutdown();
        }
        // The listener gets null after a requested close and the cause otherwise.
        listener.closed(failure);
    }

    /**
     * A message without method is a reply; one with method but no id is a notification; one with
     * both is a request from the agent.
     */
    private void receive(Map<String, Object> message) {
        var id = message.get("id");
        if (!message.containsKey("method")) {
            // Replies with no id, or with an id no longer pending, are dropped.
            var future = id == null ? null : pending.get(String.valueOf(id));
            if (future == null) {
                return;
            }
            if (message.get("error") != null) {
                var error = NativeAgentTransport.object(message.get("error"));
                var code = error.get("code") instanceof Number number ? number.longValue() : null;
                var text = NativeAgentTransport.text(error.get("message"));
                // A blank message becomes "Agent error", and a non-numeric code becomes a null
                // code.
                future.completeExceptionally(new AcpException(text.isBlank() ? "Agent error" : text, code));
            } else {
                future.complete(NativeAgentTransport.object(message.get("result")));
            }
            return;
        }
        var method = String.valueOf(message.get("method"));
        var params = NativeAgentTransport.object(message.get("params"));
        var sessionId = NativeAgentTransport.text(params.get("sessionId"));
        if (id == null) {
            // Notifications other than session/update are ignored.
            if (method.equals("session/update")) {
                listener.sessionUpdate(sessionId, NativeAgentTransport.object(params.get("update")));
            }
            return;
        }
        // Agent requests may wait on the user, so they are answered off the reader thread, which
        // keeps streaming updates meanwhile.
        agentRequests.execute(() -> answer(id, method, sessionId, params));
    }

    /**
     * Unknown methods are answered with -32601, JSON-RPC's method-not-found code.
     */
    private void answer(Object id, String method, String sessionId, Map<String, Object> params) {
        CompletableFuture<Map<String, Object>> result = switch (method) {
            case "session/request_permission" -> listener.requestPermission(sessionId, params);
            case AcpQuestion.REQUEST_METHOD -> listener.requestQuestion(sessionId, AcpQuestion.fromRequestParams(params))
                    .thenApply(AcpQuestion::toResponseResult);
            default -> CompletableFuture.failedFuture(new AcpException("Method not found: " + method, -32601L));
        };
        // The reply is written whenever the listener's future completes, possibly on another
        // thread; answer itself does not wait on the future.
        result.whenComplete((value, failure) -> {
            try {
                if (failure == null) {
                    write(Map.of("jsonrpc", "2.0", "id", id, "result", value));
                } else {
                    var cause = NativeAgentTransport.unwrap(failure);
                    // Failures that carry no code of their own are sent as -32603, JSON-RPC's
                    // internal error; the message is failureDetails of the unwrapped cause.
                    var code = cause instanceof AcpException acp && acp.code() != null ? acp.code() : -32603L;
                    write(Map.of("jsonrpc", "2.0", "id", id, "error",
                            Map.of("code", code, "message", failureDetails(cause))));
                }
            } catch (IOException ignored) {
                // The connection is gone; the reader reports that.
            }
        });
    }

    private void readDiagnostics() {
        // Each stderr line is limited to 64 * 1024 characters.
        try (var lines = new BoundedLineReader(new InputStreamReader(transport.stderr(), StandardCharsets.UTF_8),
                64 * 1024)) {
            String line;
            while ((line = lines.readLine()) != null) {
                synchronized (diagnostics) {
                    // Works as a ring: the 21st line drops the 1st, so only the last
                    // DIAGNOSTIC_LINES remain.
                    if (diagnostics.size() == DIAGNOSTIC_LINES) {
                        diagnostics.removeFirst();
                    }
                    diagnostics.addLast(line);
                }
                // The listener is called outside the lock, so it never blocks lastDiagnostic.
                listener.diagnostic(line);
            }
        } catch (IOException | RuntimeException ignored) {
            // stderr only feeds diagnostics.
        }
    }

    private String lastDiagnostic() {
        synchronized (diagnostics) {
            // Formatted to follow a message directly: ": " plus the newest line, or nothing.
            return diagnostics.isEmpty() ? "" : ": " + diagnostics.peekLast();
        }
    }

    /** Ends the connection and stops the agent; pending requests fail. */
    @Override
    public void close() {
        // Repeated calls, or a call after the reader has already shut down, do nothing.
        if (closed.compareAndSet(false, true)) {
            shutdown();
        }
    }

    /**
     * shutdownNow interrupts any running answer. Pending requests then fail, and terminate gets a
     * two-second limit before the transport is closed.
     */
    private void shutdown() {
        agentRequests.shutdownNow();
        pending.values().forEach(future -> future.completeExceptionally(new IOException("The agent connection is closed")));
        transport.terminate(Duration.ofSeconds(2));
        transport.close();
    }
}

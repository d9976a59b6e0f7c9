/*
 * Manages per-session requests for user file access through the SDK file service, exposed as three
 * MCP tools that request, poll and revoke a grant by operationId. A request is stored under a
 * (session, operationId) key, opens at most one native chooser at a time and returns at once. The
 * service's future later calls complete, which moves the entry from PENDING to GRANTED with a
 * fresh grantId, or to another state. In-process callers then take the handle exactly once through
 * consume as a Lease. All shared state is guarded by the instance lock. expire runs before most
 * operations and every second on the maintenance thread, retiring entries past their TTL or whose
 * handle is no longer ACTIVE.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.ui.UserFileAccessService;
import dev.calnolix.sdk.ui.UserFileHandle;
import dev.calnolix.sdk.ui.UserFileHandleState;
import dev.calnolix.sdk.ui.UserFileLifetime;
import dev.calnolix.sdk.ui.UserFileMode;
import dev.calnolix.sdk.ui.UserFileRequest;
import dev.calnolix.sdk.ui.UserFileRequestResult;
import dev.calnolix.sdk.ui.UserFileRequestStatus;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Asynchronous session-bound SDK file grants and private single-use capabilities. No path or handle
 * crosses to MCP, generic tools never open files and revocation does not prove that any host chooser
 * has been canceled.
 */
final class McpFileGrantDomain implements AutoCloseable {
    static final String REQUEST = "calnolix.files.request_grant";
    static final String STATUS = "calnolix.files.grant_status";
    static final String REVOKE = "calnolix.files.revoke_grant";
    /**
     * Entries stay in the map after reaching a terminal state until dropSession or close removes
     * them, so this cap counts finished requests too.
     */
    static final int MAX_REQUESTS = 128;
    static final Duration TTL = Duration.ofMinutes(5);

    private final UserFileAccessService files;
    private final McpExecutionBridge execution;
    private final Clock clock;
    private final Map<Key, Entry> requests = new LinkedHashMap<>();
    /**
     * Entry whose native chooser is still open. Only complete, or request abandoning the entry
     * before opening the chooser, clears it.
     */
    private Entry pendingChooser;
    private ScheduledExecutorService maintenance;
    private boolean closed;

    /**
     * The three-argument form lets expiresAt and expiry checks come from any supplied Clock.
     */
    McpFileGrantDomain(UserFileAccessService files, McpExecutionBridge execution) { this(files, execution, Clock.systemUTC()); }
    McpFileGrantDomain(UserFileAccessService files, McpExecutionBridge execution, Clock clock) {
        this.files = Objects.requireNonNull(files);
        this.execution = Objects.requireNonNull(execution);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Starts at most once and never after close. The daemon thread does not keep the JVM alive,
     * and fixed-delay scheduling starts each sweep one second after the previous one ends, so
     * sweeps never overlap.
     */
    synchronized void startMaintenance() {
        if (closed || maintenance != null) return;
        maintenance = Executors.newSingleThreadScheduledExecutor(task -> {
            var thread = new Thread(task, "calnolix-mcp-file-grants");
            thread.setDaemon(true);
            return thread;
        });
        maintenance.scheduleWithFixedDelay(this::expire, 1, 1, TimeUnit.SECONDS);
    }

    McpToolCatalog tools() {
        var list = new ArrayList<McpRegisteredTool>();
        // STATUS is marked READ and the other two EXTERNAL_SIDE_EFFECT; all run DIRECT because
        // request returns before the chooser resolves.
        for (var name : List.of(REQUEST, STATUS, REVOKE)) {
            list.add(McpRegisteredTool.typed(McpFileGrantSchemas.definition(name),
                    name.equals(STATUS) ? McpOperationEffect.READ : McpOperationEffect.EXTERNAL_SIDE_EFFECT,
                    McpExecutionAffinity.DIRECT, false, execution, args -> call(name, args)));
        }
        return McpToolCatalog.of(list);
    }

    private Map<String, Object> call(String tool, Map<String, Object> args) {
        try {
            var session = McpRequestRegistry.currentSessionId();
            if (session.isBlank()) return error("SESSION_REQUIRED");
            // text throws IllegalArgumentException for a missing, blank, over-128-character or
            // control-character operationId, which the catch turns into INVALID_ARGUMENT.
            var key = new Key(session, text(args.get("operationId"), 128));
            // REQUEST takes the lock itself in two steps, while STATUS and REVOKE run wholly under
            // the lock here.
            if (tool.equals(REQUEST)) return request(key, args);
            synchronized (this) {
                expire();
                if (closed) return error("UNAVAILABLE");
                var entry = requests.get(key);
                if (entry == null) return error("NOT_FOUND");
                // Revoking an entry that is already finished leaves its state as is and still
                // returns its status.
                if (tool.equals(REVOKE)) retire(entry, "REVOKED");
                return output(entry);
            }
        } catch (IllegalArgumentException invalid) {
            return error("INVALID_ARGUMENT");
        } catch (RuntimeException failed) {
            return error("UNAVAILABLE");
        }
    }

    private Map<String, Object> request(Key key, Map<String, Object> args) {
        var purpose = text(args.get("purpose"), 200);
        // valueOf throws IllegalArgumentException for an unknown name, so a bad mode becomes
        // INVALID_ARGUMENT. The limit of 5 fits both READ and WRITE.
        var mode = UserFileMode.valueOf(text(args.get("mode"), 5));
        if (!(args.get("allowedExtensions") instanceof List<?> values) || values.isEmpty() || values.size() > 8)
            throw new IllegalArgumentException();
        var extensions = new ArrayList<String>();
        for (var value : values) extensions.add(text(value, 32));
        // Built outside the lock. The label reads, for example, "MCP file access (READ): Import
        // texture", and the request id is a fresh UUID unrelated to operationId.
        var request = new UserFileRequest(UUID.randomUUID().toString(),
                "MCP file access (" + mode + "): " + purpose, extensions, mode, UserFileLifetime.UNTIL_DISABLE);
        // A digest over all arguments lets an exact replay return the stored entry, even one still
        // pending, without opening another chooser. The same operationId with any changed argument
        // gets OPERATION_ID_CONFLICT.
        var fingerprint = McpWriteResults.digest(args);
        Entry entry;
        synchronized (this) {
            expire();
            if (closed) return error("UNAVAILABLE");
            var existing = requests.get(key);
            if (existing != null) return existing.fingerprint.equals(fingerprint) ? output(existing) : error("OPERATION_ID_CONFLICT");
            if (!files.isAvailable()) return error("UNAVAILABLE");
            if (pendingChooser != null) return error("CHOOSER_BUSY");
            // With 128 retained entries, a new operationId is refused even if every one of them
            // has finished.
            if (requests.size() >= MAX_REQUESTS) return error("RESULT_STORE_FULL");
            // The TTL runs from admission, not from the grant: admitted at time T, the entry
            // expires at T plus 5 minutes whatever state it reaches.
            entry = new Entry(key, fingerprint, mode, clock.instant().plus(TTL), extensions);
            requests.put(key, entry);
            pendingChooser = entry;
        }
        // The lock was released after admission, so revoke, dropSession or close may have retired
        // or removed the entry in between. In that case no chooser opens and the chooser slot is
        // freed.
        synchronized (this) {
            if (closed || !"PENDING".equals(entry.state) || requests.get(key) != entry) {
                if (pendingChooser == entry) pendingChooser = null;
                return output(entry);
            }
            try {
                // If the future is already done, whenComplete runs complete on this thread while
                // holding the lock, which Java's reentrant monitor allows. A null future fails
                // requireNonNull and is treated as a failed request.
                Objects.requireNonNull(files.request(request)).whenComplete((result, failure) ->
                        complete(entry, result, failure));
            } catch (RuntimeException failed) {
                complete(entry, null, failed);
            }
            expire();
            return output(entry);
        }
    }

    synchronized Lease consume(String session, String grantId, UserFileMode mode) {
        return consume(session, grantId, mode, null);
    }
    /** Exact-once transfer of a current ACTIVE until-disable handle into a private lease. */
    synchronized Lease consume(String session, String grantId, UserFileMode mode, String requiredExtension) {
        expire();
        if (closed || session.isBlank()) throw new IllegalStateException("GRANT_UNAVAILABLE");
        for (var entry : requests.values()) {
            if (entry.key.session.equals(session) && Objects.equals(entry.grantId, grantId)) {
                if (!"GRANTED".equals(entry.state) || entry.handle == null) throw new IllegalStateException("GRANT_UNAVAILABLE");
                if (entry.mode != mode) throw new IllegalArgumentException("GRANT_MODE_MISMATCH");
                // The grant must hold exactly one extension equal to requiredExtension: a grant
                // for {png, jpg} fails even when png is required. Stored extensions are
                // lower-cased, so an upper-case requiredExtension never matches.
                if (requiredExtension != null && !entry.extensions.equals(Set.of(requiredExtension)))
                    throw new IllegalArgumentException("GRANT_EXTENSION_MISMATCH");
                var handle = entry.handle;
                entry.handle = null;
                entry.state = "CONSUMED";
                return new Lease(handle);
            }
        }
        throw new IllegalStateException("GRANT_UNAVAILABLE");
    }

    /**
     * Owns the handle after consume hands it over. The entry no longer references it, so expire
     * and close never release it and the lease holder must close the lease.
     */
    static final class Lease implements AutoCloseable {
        private UserFileHandle handle;
        Lease(UserFileHandle handle) { this.handle = handle; }
        UserFileHandle handle() {
            if (handle == null) throw new IllegalStateException("GRANT_UNAVAILABLE");
            return handle;
        }
        /**
         * The field is cleared before release, so handle() throws afterwards and a second close
         * passes null to release, which returns at once.
         */
        @Override public void close() {
            var value = handle;
            handle = null;
            release(value);
        }
    }

    private synchronized void complete(Entry entry, UserFileRequestResult result, Throwable failure) {
        // The chooser slot is freed first, whatever becomes of the entry, so a new request can
        // open a chooser.
        if (pendingChooser == entry) pendingChooser = null;
        UserFileHandle handle = result == null ? null : result.handle().orElse(null);
        expire();
        // A late result after close, or for an entry retired, removed or replaced in the map, is
        // not kept: its handle is revoked and closed.
        if (closed || !"PENDING".equals(entry.state) || requests.get(entry.key) != entry) {
            release(handle);
            return;
        }
        if (failure != null || result == null) {
            release(handle);
            entry.state = "FAILED";
        } else if (result.status() != UserFileRequestStatus.GRANTED) {
            entry.state = result.status().name();
        } else {
            try {
                // A GRANTED result with no handle leaves handle null. handle.mode() then throws
                // NullPointerException, and the catch marks the entry FAILED, as it does for any
                // handle that is not an ACTIVE until-disable handle of the requested mode.
                if (handle.mode() != entry.mode || handle.lifetime() != UserFileLifetime.UNTIL_DISABLE
                        || handle.state() != UserFileHandleState.ACTIVE) {
                    release(handle);
                    entry.state = "FAILED";
                } else {
                    entry.handle = handle;
                    entry.grantId = UUID.randomUUID().toString();
                    entry.state = "GRANTED";
                }
            } catch (RuntimeException unavailable) {
                release(handle);
                entry.state = "FAILED";
            }
        }
    }

    /**
     * Removes every entry of the session, finished ones included, after retiring live ones as
     * SESSION_CLOSED. A chooser still open for one of them later has its result released by
     * complete.
     */
    synchronized void dropSession(String session) {
        requests.entrySet().removeIf(item -> {
            if (!item.getKey().session.equals(session)) return false;
            retire(item.getValue(), "SESSION_CLOSED");
            return true;
        });
    }

    synchronized void expire() {
        var now = clock.instant();
        for (var entry : requests.values()) {
            // isBefore is false at the exact expiry instant, so an entry expires at expiresAt
            // itself.
            if (!now.isBefore(entry.expiresAt)) retire(entry, "EXPIRED");
            // A kept handle whose state is no longer ACTIVE retires the entry under that state's
            // name, and a failure reading the state retires it as FAILED.
            if (entry.handle != null) {
                try {
                    var state = entry.handle.state();
                    if (state != UserFileHandleState.ACTIVE) retire(entry, state.name());
                } catch (RuntimeException unavailable) { retire(entry, "FAILED"); }
            }
        }
    }
    private void retire(Entry entry, String state) {
        // Only PENDING and GRANTED entries change, so the first terminal state sticks.
        // pendingChooser is left untouched here.
        if (!Set.of("PENDING", "GRANTED").contains(entry.state)) return;
        entry.state = state;
        var handle = entry.handle;
        entry.handle = null;
        release(handle);
    }
    private static void release(UserFileHandle handle) {
        if (handle == null) return;
        // Revoke and close are tried separately, so a failing revoke still lets close run. Their
        // exceptions are discarded.
        try { handle.revoke(); } catch (RuntimeException ignored) { }
        try { handle.close(); } catch (RuntimeException ignored) { }
    }

    private Map<String, Object> output(Entry entry) {
        var data = new LinkedHashMap<String, Object>();
        data.put("ok", true);
        data.put("operationId", entry.key.operation);
        data.put("state", entry.state);
        data.put("mode", entry.mode.name());
        data.put("expiresAt", entry.expiresAt.toString());
        // A consumed, revoked or expired grant no longer shows its grantId.
        data.put("grantId", "GRANTED".equals(entry.state) ? entry.grantId : null);
        data.put("nativeChooserPending", pendingChooser == entry);
        data.put("hostCancellationConfirmed", false);
        return McpWriteResults.envelope(data);
    }
    private static Map<String, Object> error(String code) {
        return McpWriteResults.envelope(Map.of("ok", false, "error", code));
    }
    private static String text(Object value, int max) {
        // Rejects non-strings, blank text, text longer than max UTF-16 units and any ISO control
        // character.
        if (!(value instanceof String text) || text.isBlank() || text.length() > max || text.codePoints().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException();
        return text;
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        // The sweep is stopped before entries are retired as SERVER_CLOSED. Callbacks arriving
        // later see closed and release their handles.
        if (maintenance != null) maintenance.shutdownNow();
        for (var entry : requests.values()) retire(entry, "SERVER_CLOSED");
        requests.clear();
    }

    /**
     * Keys are scoped by session, so two sessions may reuse the same operationId.
     */
    private record Key(String session, String operation) {}
    private static final class Entry {
        final Key key;
        final String fingerprint;
        final UserFileMode mode;
        final Instant expiresAt;
        final Set<String> extensions;
        String state = "PENDING";
        String grantId;
        UserFileHandle handle;
        Entry(Key key, String fingerprint, UserFileMode mode, Instant expiresAt, List<String> extensions) {
            this.key = key; this.fingerprint = fingerprint; this.mode = mode; this.expiresAt = expiresAt;
            // Extensions are lower-cased with Locale.ROOT and deduplicated, so [PNG, png] is
            // stored as {png}.
            this.extensions = extensions.stream().map(value -> value.toLowerCase(Locale.ROOT))
                    .collect(Collectors.toUnmodifiableSet());
        }
    }
}

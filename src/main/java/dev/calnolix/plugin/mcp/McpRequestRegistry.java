/*
 * Tracks in-flight MCP requests for cancellation and binds each thread to the request it serves.
 * run() registers a per-request AtomicBoolean under its session and id and installs a Scope in a
 * ThreadLocal while the work runs. When the work returns or throws, run() removes the flag.
 * cancel() and cancelSession() only set flags, which handlers observe through the static accessors
 * or throwIfCancelled. capture() and within() move a Scope onto another thread and restore that
 * thread's previous scope afterwards, so scopes nest.
 */
package dev.calnolix.plugin.mcp;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * The MCP requests in flight, keyed by session and JSON-RPC id, and the request the current thread
 * works for. Tool handlers read their session and cancellation from here; the execution bridge
 * carries both onto the UI thread.
 */
final class McpRequestRegistry {
    /** Whether the client has cancelled the request; read at the handlers' cancellation points. */
    @FunctionalInterface
    interface Cancellation {
        boolean cancelled();
    }

    /**
     * Used when no scope is set, so callers never receive a null cancellation.
     */
    private static final Cancellation NEVER = () -> false;
    /**
     * Static, so a thread's scope is shared by every registry instance and by the static
     * accessors.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    /** The session and cancellation a thread works under. */
    record Scope(String sessionId, Cancellation cancellation) {
        Scope {
            Objects.requireNonNull(sessionId, "sessionId");
            Objects.requireNonNull(cancellation, "cancellation");
        }
    }

    /**
     * A key is present only while run() for that session and id is executing.
     */
    private final Map<Key, AtomicBoolean> inFlight = new ConcurrentHashMap<>();

    /** Session of the current request; blank outside any session. */
    static String currentSessionId() {
        var scope = CURRENT.get();
        // The empty string rather than null, so callers need no null check.
        return scope == null ? "" : scope.sessionId();
    }

    /** Cancellation of the current request; one that never fires outside a request. */
    static Cancellation currentCancellation() {
        var scope = CURRENT.get();
        return scope == null ? NEVER : scope.cancellation();
    }

    /** @throws CancellationException when the current request has been cancelled */
    static void throwIfCancelled() {
        // Polling point for handlers; a request is only stopped where code calls this or reads the
        // cancellation itself.
        if (currentCancellation().cancelled()) {
            throw new CancellationException("MCP request cancelled");
        }
    }

    /**
     * Runs work in the given session, as background jobs do for the session that started them. The
     * current cancellation, if any, stays in force.
     */
    static <T> T inSession(String sessionId, Supplier<T> work) {
        // For example, inside a request that has been cancelled, inSession with another session id
        // runs the work under that session but still reports cancelled.
        return within(new Scope(sessionId, currentCancellation()), work);
    }

    /** The scope of the current thread, to carry onto another thread; null outside a request. */
    static Scope capture() {
        return CURRENT.get();
    }

    /** Runs work under the scope (none for null) and restores the thread's previous scope. */
    static <T> T within(Scope scope, Supplier<T> work) {
        // The old scope is saved and restored in finally, so nested calls unwind correctly even
        // when the work throws. A null scope runs the work with no scope at all.
        var previous = CURRENT.get();
        if (scope == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(scope);
        }
        try {
            return work.get();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /**
     * Runs one request's work in its session, cancellable through {@link #cancel} until it returns.
     * A request id already in flight in the session is refused.
     */
    <T> T run(String sessionId, Object requestId, Supplier<T> work) {
        // Ids are compared as text, so a numeric id 7 and a string id "7" share one key within a
        // session, and a null id becomes "null".
        var key = new Key(sessionId, String.valueOf(requestId));
        var flag = new AtomicBoolean();
        // putIfAbsent makes the duplicate check and the registration one atomic step. A refused
        // duplicate leaves the running request's flag untouched.
        if (inFlight.putIfAbsent(key, flag) != null) {
            throw new IllegalStateException("Request id already in flight");
        }
        try {
            // The scope reads this request's own flag, so a later cancel() is seen at the
            // handler's next check.
            return within(new Scope(sessionId, flag::get), work);
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this call's
            // flag.
            inFlight.remove(key, flag);
        }
    }

    /** Marks the request cancelled; an unknown or finished request is ignored. */
    void cancel(String sessionId, Object requestId) {
        // A cancel that arrives before run() registers the request, or after it finishes, finds no
        // flag and has no effect.
        var flag = inFlight.get(new Key(sessionId, String.valueOf(requestId)));
        if (flag != null) {
            flag.set(true);
        }
    }

    /** Cancels every request of the session, as when the session ends. */
    void cancelSession(String sessionId) {
        // ConcurrentHashMap.forEach is weakly consistent, so a request registered during this scan
        // may or may not be marked.
        inFlight.forEach((key, flag) -> {
            if (key.sessionId().equals(sessionId)) {
                flag.set(true);
            }
        });
    }

    private record Key(String sessionId, String requestId) {
    }
}

/*
 * Routes diagnostics through one swappable sink held in an AtomicReference. The default
 * STANDARD_ERROR sink prints only warnings and errors. It also records every call as a closure in
 * EARLY that can replay it against a later sink. install swaps the sink and replays the buffer
 * under EARLY's monitor, so each message kept around the switch goes either into the buffer before
 * the replay or straight to the new sink, never both and never neither. Each static entry point
 * swallows RuntimeException thrown by the sink.
 */
package dev.calnolix.runtime.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Process-wide diagnostics for code that has no log of its own, such as bytecode hooks and host
 * adapters. Messages go to the installed {@link Sink}, the kernel's session log once it exists.
 * Before that, and after {@link #uninstall()}, warnings and errors go to standard error at once,
 * and every message is kept (the first {@value #EARLY_LIMIT}) and handed to the next sink
 * installed, so the log shows what happened before it opened. A failing sink never reaches the
 * caller.
 */
public final class RuntimeDiagnostics {

    /** Where diagnostics are written, by component and level. */
    public interface Sink {
        void debug(String component, String message);

        void info(String component, String message);

        void warn(String component, String message);

        void error(String component, String message, Throwable failure);
    }

    /**
     * Messages beyond 1000 are not buffered. Warnings and errors are still printed to standard
     * error, but they never reach the later sink.
     */
    private static final int EARLY_LIMIT = 1000;
    /** Messages written while no sink was installed, oldest first; guarded by itself. */
    private static final List<Consumer<Sink>> EARLY = new ArrayList<>();

    private static final Sink STANDARD_ERROR = new Sink() {
        @Override
        public void debug(String component, String message) {
            keep(sink -> sink.debug(component, message));
        }

        @Override
        public void info(String component, String message) {
            keep(sink -> sink.info(component, message));
        }

        @Override
        public void warn(String component, String message) {
            System.err.println("[calnolix] WARN " + component + ": " + message);
            keep(sink -> sink.warn(component, message));
        }

        @Override
        public void error(String component, String message, Throwable failure) {
            System.err.println("[calnolix] ERROR " + component + ": " + message
                    + (failure == null ? "" : " (" + failure + ")"));
            keep(sink -> sink.error(component, message, failure));
        }
    };

    private static final AtomicReference<Sink> SINK = new AtomicReference<>(STANDARD_ERROR);

    private RuntimeDiagnostics() {
    }

    /** Installs the sink and hands it the messages kept since no sink was installed. */
    public static void install(Sink sink) {
        Objects.requireNonNull(sink, "sink");
        synchronized (EARLY) {
            // The sink is set inside the same monitor that keep uses, so no message can be added
            // to EARLY after the replay and be lost.
            SINK.set(sink);
            for (Consumer<Sink> message : EARLY) {
                try {
                    message.accept(sink);
                } catch (RuntimeException ignored) {
                    // A failing sink must not stop the install.
                }
            }
            // Clearing the buffer makes a later install, for example after uninstall, replay only
            // messages buffered after this point.
            EARLY.clear();
        }
    }

    public static void uninstall() {
        // No lock is needed: from here on, keep buffers again for the next install. Nothing
        // already sent is moved back.
        SINK.set(STANDARD_ERROR);
    }

    /** Keeps a message for the next sink, or hands it to one installed since it was written. */
    private static void keep(Consumer<Sink> message) {
        synchronized (EARLY) {
            Sink sink = SINK.get();
            // This handles a sink installed between a caller's SINK.get() and this lock: the
            // message goes straight to the new sink, after the replayed ones.
            if (sink != STANDARD_ERROR) {
                message.accept(sink);
            } else if (EARLY.size() < EARLY_LIMIT) {
                EARLY.add(message);
            }
        }
    }

    /**
     * With no sink installed, debug and info are only buffered and are never printed.
     */
    public static void debug(String component, String message) {
        try {
            SINK.get().debug(component, message);
        } catch (RuntimeException ignored) {
            // A failing sink must not change the caller's control flow.
        }
    }

    public static void info(String component, String message) {
        try {
            SINK.get().info(component, message);
        } catch (RuntimeException ignored) {
            // A failing sink must not change the caller's control flow.
        }
    }

    public static void warn(String component, String message) {
        try {
            SINK.get().warn(component, message);
        } catch (RuntimeException ignored) {
            // A failing sink must not change the caller's control flow.
        }
    }

    public static void error(String component, String message, Throwable failure) {
        try {
            SINK.get().error(component, message, failure);
        } catch (RuntimeException ignored) {
            // A failing sink must not change the caller's control flow.
        }
    }
}

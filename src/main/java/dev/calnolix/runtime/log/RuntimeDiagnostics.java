package dev.calnolix.runtime.log;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide diagnostics for code that has no log of its own, such as bytecode hooks and host
 * adapters. Messages go to the installed {@link Sink}, the kernel's session log once it exists;
 * before that, and after {@link #uninstall()}, warnings and errors go to standard error and the
 * rest is dropped. A failing sink never reaches the caller.
 */
public final class RuntimeDiagnostics {

    /** Where diagnostics are written, by component and level. */
    public interface Sink {
        void debug(String component, String message);

        void info(String component, String message);

        void warn(String component, String message);

        void error(String component, String message, Throwable failure);
    }

    private static final Sink STANDARD_ERROR = new Sink() {
        @Override
        public void debug(String component, String message) {
        }

        @Override
        public void info(String component, String message) {
        }

        @Override
        public void warn(String component, String message) {
            System.err.println("[calnolix] WARN " + component + ": " + message);
        }

        @Override
        public void error(String component, String message, Throwable failure) {
            System.err.println("[calnolix] ERROR " + component + ": " + message
                    + (failure == null ? "" : " (" + failure + ")"));
        }
    };

    private static final AtomicReference<Sink> SINK = new AtomicReference<>(STANDARD_ERROR);

    private RuntimeDiagnostics() {
    }

    public static void install(Sink sink) {
        SINK.set(Objects.requireNonNull(sink, "sink"));
    }

    public static void uninstall() {
        SINK.set(STANDARD_ERROR);
    }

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

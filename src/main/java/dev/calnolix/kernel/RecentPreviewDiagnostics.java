/*
 * Process-wide hook that forwards diagnostic messages to one installed consumer and falls back to
 * a no-op sink when none is installed.
 */
package dev.calnolix.kernel;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class RecentPreviewDiagnostics {
    private static final AtomicReference<Consumer<String>> SINK =
            new AtomicReference<>(ignored -> {});

    private RecentPreviewDiagnostics() {}

    /**
     * Replaces any previous sink, so the last call wins.
     */
    static void install(Consumer<String> sink) {
        SINK.set(Objects.requireNonNull(sink, "sink"));
    }

    static void uninstall() {
        SINK.set(ignored -> {});
    }

    /**
     * A null message or a throwing sink never reaches the caller, because the NullPointerException
     * from requireNonNull is a RuntimeException and is swallowed along with sink errors.
     */
    public static void emit(String message) {
        try {
            SINK.get().accept(Objects.requireNonNull(message, "message"));
        } catch (RuntimeException ignored) {
            // Failures of the sink are swallowed.
        }
    }
}

package dev.calnolix.core.runtime.work;

import java.util.function.Consumer;

/**
 * JVM-wide fatal-error policy shared by supervised components.
 *
 * <p>Virtual machine errors and thread death are treated as fatal and must be rethrown;
 * other failures are left to the caller.
 */
public final class FatalErrors {

    private FatalErrors() {
    }

    /**
     * Only virtual machine errors and thread death are rethrown; every other failure returns
     * normally.
     */
    public static void rethrowIfFatal(Throwable failure) {
        // Restore the interrupt flag so the interruption is not lost.
        if (failure instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        if (isFatal(failure)) {
            throw fatal(failure);
        }
    }

    public static boolean isFatal(Throwable failure) {
        // Other Errors, such as an AssertionError, count as non-fatal here.
        return failure instanceof VirtualMachineError || failure instanceof ThreadDeath;
    }

    private static Error fatal(Throwable failure) {
        // Only reached after isFatal, and both fatal types are Errors, so the cast holds.
        return (Error) failure;
    }

    /**
     * Merges a cleanup failure into the primary failure.
     *
     * <p>A fatal secondary replaces a non-fatal primary and carries it as suppressed; otherwise
     * a distinct secondary is attached to the primary as suppressed. A {@code null} primary
     * yields the secondary. An interrupted failure on either side restores the interrupt flag.</p>
     */
    public static Throwable mergeForCleanup(Throwable primary, Throwable secondary) {
        // Checked before the null checks, so the flag is restored even when one side is null.
        if (primary instanceof InterruptedException || secondary instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        if (primary == null) {
            return secondary;
        }
        // Throwable.addSuppressed rejects self-suppression, so the same instance is returned
        // unchanged.
        if (secondary == null || primary == secondary) {
            return primary;
        }
        boolean primaryFatal = isFatal(primary);
        boolean secondaryFatal = isFatal(secondary);
        // For example, an OutOfMemoryError from cleanup after an IOException is returned, carrying
        // the IOException.
        if (secondaryFatal && !primaryFatal) {
            secondary.addSuppressed(primary);
            return secondary;
        }
        // When both sides are fatal or both are non-fatal, the primary stays on top.
        primary.addSuppressed(secondary);
        return primary;
    }

    /**
     * Converts a cause into a runtime exception for the caller to throw. Errors are thrown as
     * they are; runtime exceptions are returned; checked causes are wrapped.
     */
    public static RuntimeException propagate(Throwable failure) {
        if (failure instanceof Error error) {
            // Errors escape here, so the returned value is never an Error.
            throw error;
        }
        if (failure instanceof RuntimeException runtime) {
            return runtime;
        }
        return new IllegalStateException(failure);
    }

    /**
     * Best-effort diagnostic reporting: a runtime exception thrown by the diagnostic sink is
     * swallowed so it cannot mask the failure being reported.
     */
    public static void reportSafely(Consumer<String> diagnostic, String code) {
        try {
            diagnostic.accept(code);
        } catch (RuntimeException ignored) {
            // Recoverable diagnostic failure only; callers still rethrow fatal Errors.
        }
    }
}

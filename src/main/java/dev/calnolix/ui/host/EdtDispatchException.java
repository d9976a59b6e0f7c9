/*
 * Reports a call that the EDT never started, carrying its dispatch label and the reason it was
 * withdrawn. Only code in this package can construct it. Because only a withdrawn task raises it,
 * a caller catching it knows the task produced no effect.
 */
package dev.calnolix.ui.host;

import java.util.Objects;

/**
 * Thrown by {@link EdtDispatch#call} when the event dispatch thread never started the task. A task
 * that started always runs to its end, so this exception means the task did not run at all.
 */
public final class EdtDispatchException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Why the task was withdrawn before the event dispatch thread took it. */
    public enum Reason {
        /** The accept timeout passed while the task was still queued. */
        TIMEOUT,
        /** The waiting thread was interrupted while the task was still queued. */
        INTERRUPTED
    }

    private final Reason reason;
    private final String label;

    /**
     * The message joins both arguments: label "top menu entry" with TIMEOUT gives "top menu entry:
     * EDT did not accept the task (TIMEOUT)". A null label or reason throws before the fields are
     * set.
     */
    EdtDispatchException(String label, Reason reason) {
        super(Objects.requireNonNull(label, "label") + ": EDT did not accept the task ("
                + Objects.requireNonNull(reason, "reason") + ")");
        this.label = label;
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }

    /** The label the task was dispatched under. */
    public String label() {
        return label;
    }
}

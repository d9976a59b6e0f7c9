/*
 * Wraps a non-null throwable in a RuntimeException whose message is the cause's toString, so the
 * original type and text stay visible.
 */
package dev.calnolix.core.runtime;

import java.util.Objects;

/** Carries a checked throwable through an unchecked signature; the cause is the original. */
public final class UncheckedThrowableException extends RuntimeException {

    /**
     * Serialization of this exception also covers its cause.
     */
    private static final long serialVersionUID = 1L;

    public UncheckedThrowableException(Throwable cause) {
        super(Objects.requireNonNull(cause, "cause").toString(), cause);
    }
}

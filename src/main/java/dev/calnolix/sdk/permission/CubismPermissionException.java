package dev.calnolix.sdk.permission;

/**
 * Thrown when an SDK operation is not permitted.
 */
public final class CubismPermissionException extends RuntimeException {
    /**
     * Creates an exception with a message.
     *
     * @param message detail message
     */
    public CubismPermissionException(final String message) {
        // Unchecked, so any SDK method may throw it without declaring it and callers need not
        // catch it.
        super(message);
    }

    /**
     * Creates an exception with a message and cause.
     *
     * @param message detail message
     * @param cause   cause
     */
    public CubismPermissionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

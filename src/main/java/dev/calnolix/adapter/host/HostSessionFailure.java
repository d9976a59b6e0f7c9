/*
 * Records why the host session failed to become or stay active, as a code and a message; the
 * constants are the known codes. `of` builds the message from a throwable.
 */
package dev.calnolix.adapter.host;

import java.util.Objects;

/**
 * Why the session last failed to become or stay active.
 *
 * @param code    stable failure code, for example {@code ADAPTER_CONNECT_FAILED}
 * @param message what failed, for the log and the safe-mode report
 */
public record HostSessionFailure(String code, String message) {
    /** The host adapter could not be connected. */
    public static final String ADAPTER_CONNECT_FAILED = "ADAPTER_CONNECT_FAILED";
    /** The connection was made but the editor UI providers could not be installed. */
    public static final String EDITOR_UI_INSTALL_FAILED = "EDITOR_UI_INSTALL_FAILED";
    /** The previous connection could not be released, so no new one was made. */
    public static final String RELEASE_FAILED = "RELEASE_FAILED";
    /** A step of closing the session failed; the session is closed regardless. */
    public static final String CLOSE_FAILED = "CLOSE_FAILED";

    public HostSessionFailure {
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(message, "message");
    }

    /**
     * The message is the throwable's class name, plus ": " and its message only when that message
     * is non-null and not blank. An IllegalStateException("boom") gives
     * "java.lang.IllegalStateException: boom", while one with a blank message gives just
     * "java.lang.IllegalStateException".
     */
    static HostSessionFailure of(String code, Throwable failure) {
        String detail = failure.getMessage();
        return new HostSessionFailure(code, failure.getClass().getName()
                + (detail == null || detail.isBlank() ? "" : ": " + detail));
    }
}

package dev.calnolix.sdk.ui;

/** Outcome of a {@link UserFileRequest}. */
public enum UserFileRequestStatus {
    /** The user picked a file; the result carries its handle. */
    GRANTED,
    /** The user closed the chooser without picking. */
    CANCELED,
    /** The pick was refused, for example for a wrong extension. */
    DENIED,
    /** No chooser can be shown. */
    UNAVAILABLE
}

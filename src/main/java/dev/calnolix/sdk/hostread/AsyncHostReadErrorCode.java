package dev.calnolix.sdk.hostread;

/** Why an asynchronous host read produced no value. */
public enum AsyncHostReadErrorCode {
    /** The host capability is missing, refused the read, or the reader is closed. */
    CAPABILITY_UNAVAILABLE,
    /** The running editor version is not supported for this read. */
    HOST_VERSION_UNSUPPORTED,
    /** The host members this read needs were not verified for the running editor. */
    MAPPING_NOT_VERIFIED,
    /** The plugin lacks the permission for this read. */
    PERMISSION_DENIED,
    /** The host did not answer in time. */
    TIMEOUT,
    /** The host answered with state that failed validation. */
    VALIDATION_FAILURE
}

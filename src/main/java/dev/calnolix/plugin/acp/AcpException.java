/*
 * A checked exception that can carry an optional numeric error code. The public constructors all
 * chain to the private one, leaving the code null when none is given.
 */
package dev.calnolix.plugin.acp;

final class AcpException extends Exception {
    private final Long code;

    AcpException(String message) {
        this(message, (Long) null);
    }

    AcpException(String message, Throwable cause) {
        this(message, null, cause);
    }

    AcpException(String message, Long code) {
        this(message, code, null);
    }

    private AcpException(String message, Long code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
    Long code() {
        return code;
    }

    /**
     * A null code never counts; only the exact value −32000 makes this true.
     */
    boolean authRequired() {
        return code != null && code.longValue() == -32000L;
    }
}

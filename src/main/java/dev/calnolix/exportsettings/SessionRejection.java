/*
 * Unchecked failure that carries a failure key, also used as its message, plus optional detail
 * that may be null.
 */
package dev.calnolix.exportsettings;

final class SessionRejection extends RuntimeException {
    final String failureKey;
    final String detail;

    SessionRejection(String failureKey) {
        this(failureKey, null);
    }

    SessionRejection(String failureKey, String detail) {
        super(failureKey);
        this.failureKey = failureKey;
        this.detail = detail;
    }
}

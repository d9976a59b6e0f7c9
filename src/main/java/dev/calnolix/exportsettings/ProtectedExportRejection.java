/*
 * Unchecked failure whose message is the required, non-null key of the failed check.
 */
package dev.calnolix.exportsettings;

import java.util.Objects;

final class ProtectedExportRejection extends RuntimeException {
    ProtectedExportRejection(String messageKey) {
        super(Objects.requireNonNull(messageKey, "messageKey"));
    }
}

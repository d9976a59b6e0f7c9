/*
 * Declares the project and workspace reads. Each returns an AdapterResult holding either a value
 * or a safe-mode diagnostic, so callers test isAvailable instead of catching failures. The
 * unavailable factory builds an adapter for hosts where these reads cannot be made, and it answers
 * every call with the same diagnostic.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.adapter.ui.SafeModeDiagnostic;
import dev.calnolix.sdk.hostread.ProjectWorkspaceSnapshot;

import java.util.Objects;
import java.util.Optional;

/**
 * Reads the host's open project and workspace. Every read answers with an {@link AdapterResult}:
 * the value, or the safe-mode diagnostic that explains why the host could not provide it. A read
 * never fails the host session.
 */
public interface ProjectWorkspaceAdapter {

    /** The open project together with the workspace the editor shows. */
    AdapterResult<ProjectWorkspaceSnapshot> projectWorkspaceSnapshot();

    /** The open project as the host holds it; an available empty value when none is open. */
    AdapterResult<Optional<HostSnapshotSource.HostProject>> activeProject();

    /** An adapter whose every read reports {@code diagnostic}. */
    static ProjectWorkspaceAdapter unavailable(SafeModeDiagnostic diagnostic) {
        // Checked once here, so every result this adapter returns carries a non-null diagnostic.
        Objects.requireNonNull(diagnostic, "diagnostic");
        return new ProjectWorkspaceAdapter() {
            @Override
            public AdapterResult<ProjectWorkspaceSnapshot> projectWorkspaceSnapshot() {
                return AdapterResult.unavailable(diagnostic);
            }

            @Override
            public AdapterResult<Optional<HostSnapshotSource.HostProject>> activeProject() {
                return AdapterResult.unavailable(diagnostic);
            }
        };
    }

    /**
     * One read's answer: exactly one of value and diagnostic is present.
     */
    record AdapterResult<T>(Optional<T> value, Optional<SafeModeDiagnostic> diagnostic) {
        public AdapterResult {
            Objects.requireNonNull(value, "value");
            Objects.requireNonNull(diagnostic, "diagnostic");
            // Rejects both present or both empty. Example: available(x) gives a present value and
            // an empty diagnostic, which passes.
            if (value.isPresent() == diagnostic.isPresent()) {
                throw new IllegalArgumentException("an adapter result holds either a value or a diagnostic");
            }
        }

        /**
         * Optional.of rejects null, so a null value throws NullPointerException; a missing project
         * is written available(Optional.empty()) instead.
         */
        public static <T> AdapterResult<T> available(T value) {
            return new AdapterResult<>(Optional.of(value), Optional.empty());
        }

        public static <T> AdapterResult<T> unavailable(SafeModeDiagnostic diagnostic) {
            return new AdapterResult<>(Optional.empty(), Optional.of(diagnostic));
        }

        /**
         * Only the value's presence is tested, and the constructor makes it the opposite of the
         * diagnostic's presence.
         */
        public boolean isAvailable() {
            return value.isPresent();
        }
    }
}

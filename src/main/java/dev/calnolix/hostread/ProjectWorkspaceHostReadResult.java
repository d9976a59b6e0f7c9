/*
 * A two-way outcome for a workspace read, built through available or failed. The constructor
 * enforces that exactly one side is filled, so readers can branch on isAvailable and then unwrap
 * the matching Optional.
 */
package dev.calnolix.hostread;

import dev.calnolix.sdk.hostread.AsyncHostReadErrorCode;
import dev.calnolix.sdk.hostread.ProjectWorkspaceSnapshot;

import java.util.Objects;
import java.util.Optional;

/**
 * One read of the project workspace: the snapshot when the host could provide it, the error code
 * otherwise. Exactly one of the two is present.
 */
public record ProjectWorkspaceHostReadResult(
        Optional<ProjectWorkspaceSnapshot> value, Optional<AsyncHostReadErrorCode> error) {

    public ProjectWorkspaceHostReadResult {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(error, "error");
        // Both present or both empty is refused, so when isAvailable is false, error always holds
        // a code.
        if (value.isPresent() == error.isPresent()) {
            throw new IllegalArgumentException("a read result holds either a snapshot or an error");
        }
    }

    public static ProjectWorkspaceHostReadResult available(ProjectWorkspaceSnapshot snapshot) {
        // Optional.of rejects null, so available(null) or failed(null) throws instead of producing
        // a result.
        return new ProjectWorkspaceHostReadResult(Optional.of(snapshot), Optional.empty());
    }

    public static ProjectWorkspaceHostReadResult failed(AsyncHostReadErrorCode code) {
        return new ProjectWorkspaceHostReadResult(Optional.empty(), Optional.of(code));
    }

    public boolean isAvailable() {
        return value.isPresent();
    }
}

/*
 * Reports how a dispatch ended: one of four statuses, a non-null message, and an immutable copy of
 * the art meshes written.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.id.ArtMeshId;

import java.util.List;
import java.util.Objects;

public record DispatchResult(Status status, String message, List<ArtMeshId> writtenTargets) {
  public DispatchResult {
    status = Objects.requireNonNull(status, "status");
    message = Objects.requireNonNull(message, "message");
    writtenTargets = List.copyOf(Objects.requireNonNull(writtenTargets, "writtenTargets"));
  }

  public enum Status { APPLIED, REJECTED, CANCELLED, FAILED }
}

package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.Map;
import java.util.Objects;

/**
 * Boundary report for writing literal ordinary keyform grids.
 *
 * <p>Each field is an independent evidence class. {@link Check#UNKNOWN} means the corresponding
 * boundary has not been proven.
 *
 * @param writerSelectors selector candidates for the writer setters
 * @param historySelectors selector candidates for the history command
 * @param transactionCoordinator selector candidates for the transaction coordinator
 * @param writePermission host-provided write permission
 */
@CubismEditor
public record OrdinaryKeyformWriteSupport(
    String hostVersion,
    Check reviewedHost,
    Check writerSelectors,
    Check historySelectors,
    Check transactionCoordinator,
    Check writePermission,
    Map<Operation, Check> operationSelectors) {

  public OrdinaryKeyformWriteSupport(
      String hostVersion,
      Check reviewedHost,
      Check writerSelectors,
      Check historySelectors,
      Check transactionCoordinator,
      Check writePermission) {
    // With no map given, selectorsFor reports UNKNOWN for every operation.
    this(
        hostVersion,
        reviewedHost,
        writerSelectors,
        historySelectors,
        transactionCoordinator,
        writePermission,
        Map.of());
  }

  /**
   * UNKNOWN means the boundary has not been proven, so it is not the same as ABSENT.
   */
  public enum Check {
    UNKNOWN,
    PRESENT,
    ABSENT
  }

  /** Ordinary-keyform operative class; each class has separate selector evidence. */
  public enum Operation {
    ART_MESH_POSITIONS,
    ART_MESH_DRAW_ORDERS,
    ART_MESH_VALUES,
    ART_MESH_VALUES_WITH_OPACITY,
    WARP_CONTROL_POINTS,
    ROTATION_FORMS
  }

  public OrdinaryKeyformWriteSupport {
    Objects.requireNonNull(hostVersion);
    Objects.requireNonNull(reviewedHost);
    Objects.requireNonNull(writerSelectors);
    Objects.requireNonNull(historySelectors);
    Objects.requireNonNull(transactionCoordinator);
    Objects.requireNonNull(writePermission);
    // Map.copyOf throws on a null map, key or value. It stores an unmodifiable copy, so later
    // changes to the caller's map do not reach this record.
    operationSelectors = Map.copyOf(operationSelectors);
  }

  /**
   * Every check is UNKNOWN and there are no operation entries.
   */
  public static OrdinaryKeyformWriteSupport unknown() {
    return new OrdinaryKeyformWriteSupport(
        "",
        Check.UNKNOWN,
        Check.UNKNOWN,
        Check.UNKNOWN,
        Check.UNKNOWN,
        Check.UNKNOWN);
  }

  /**
   * An operation with no entry reads as UNKNOWN, never null. A null operation throws.
   */
  public Check selectorsFor(Operation operation) {
    return operationSelectors.getOrDefault(Objects.requireNonNull(operation),
        Check.UNKNOWN);
  }

  /**
   * Returns a new record with the other fields unchanged. A null permission is still rejected by
   * the compact constructor.
   */
  public OrdinaryKeyformWriteSupport withWritePermission(Check permission) {
    return new OrdinaryKeyformWriteSupport(hostVersion, reviewedHost, writerSelectors,
        historySelectors, transactionCoordinator, permission, operationSelectors);
  }
}

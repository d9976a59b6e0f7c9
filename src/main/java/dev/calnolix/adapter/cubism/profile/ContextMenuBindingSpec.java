/*
 * An immutable record describing one context-menu injection target: the host method to patch, the
 * menu location, and, for append-point bindings, which append call inside it to hook and which
 * locals to read. The compact constructor validates and normalizes every field, cloning
 * sourceLocals so later writes to the caller's array do not reach the record. The two factories
 * fill in the fields that belong to each shape. equals, hashCode and toString are overridden so
 * the int array is compared, hashed and printed by its contents.
 */
package dev.calnolix.adapter.cubism.profile;

import java.util.Arrays;
import java.util.Objects;

/**
 * Version-bound selector contract for one injectable context-menu mutation.
 */
public record ContextMenuBindingSpec(
    String operationOwner,
    String operationMethod,
    String operationDescriptor,
    String appendOwner,
    String appendMethod,
    String appendDescriptor,
    Location location,
    Shape shape,
    int expectedAppendPoints,
    int injectionPoint,
    int[] sourceLocals
) {
  /**
   * Carried through equality, hashing and toString; nothing in this record branches on it.
   */
  public enum Location {
    DEFORMER_TAB,
    PARAMETER_TAB,
    PART_TAB,
    WORKSPACE_OBJECT
  }

  /**
   * RETURN_POINT bindings carry no append selector, count, injection point or locals, while
   * APPEND_POINT bindings need all of them, as the constructor checks below.
   */
  public enum Shape {
    RETURN_POINT,
    APPEND_POINT
  }

  public ContextMenuBindingSpec {
    operationOwner = require(operationOwner, "operationOwner");
    operationMethod = require(operationMethod, "operationMethod");
    operationDescriptor = require(operationDescriptor, "operationDescriptor");
    location = Objects.requireNonNull(location, "location");
    shape = Objects.requireNonNull(shape, "shape");
    // The clone runs before any shape check, so a null sourceLocals fails here with
    // NullPointerException for either shape.
    sourceLocals = sourceLocals.clone();
    if (shape == Shape.APPEND_POINT) {
      appendOwner = require(appendOwner, "appendOwner");
      appendMethod = require(appendMethod, "appendMethod");
      appendDescriptor = require(appendDescriptor, "appendDescriptor");
    } else if (appendOwner != null || appendMethod != null || appendDescriptor != null) {
      throw new IllegalArgumentException("return-point binding must not declare an append selector");
    }
    // injectionPoint is a 1-based position among the expected append calls: with
    // expectedAppendPoints 6, an injectionPoint of 3 passes, while 0 or 7 throws.
    if (shape == Shape.APPEND_POINT && (expectedAppendPoints <= 0 || injectionPoint <= 0 || injectionPoint > expectedAppendPoints)) {
      throw new IllegalArgumentException("append cardinality and injection point must be positive and bounded");
    }
    // Only negative indices are refused, so a local index of 0 is accepted.
    if (shape == Shape.APPEND_POINT && (sourceLocals.length == 0 || Arrays.stream(sourceLocals).anyMatch(value -> value < 0))) {
      throw new IllegalArgumentException("append-point source locals must be non-empty and non-negative");
    }
    // Return points must leave every append field at its neutral value: zero counts and an empty
    // locals array.
    if (shape == Shape.RETURN_POINT && (expectedAppendPoints != 0 || injectionPoint != 0 || sourceLocals.length != 0)) {
      throw new IllegalArgumentException("return-point binding must not declare append cardinality");
    }
  }

  /**
   * Passes exactly the nulls, zeros and empty array that the constructor's return-point checks
   * demand.
   */
  public static ContextMenuBindingSpec returnPoint(String operationOwner, String operationMethod, String operationDescriptor, Location location) {
    return new ContextMenuBindingSpec(operationOwner, operationMethod, operationDescriptor, null, null, null, location, Shape.RETURN_POINT, 0, 0, new int[0]);
  }

  /**
   * If no sourceLocals are given, the varargs array is empty and the constructor throws.
   */
  public static ContextMenuBindingSpec appendPoint(
      String operationOwner,
      String operationMethod,
      String operationDescriptor,
      String appendOwner,
      String appendMethod,
      String appendDescriptor,
      Location location,
      int expectedAppendPoints,
      int injectionPoint,
      int... sourceLocals
  ) {
    return new ContextMenuBindingSpec(
        operationOwner,
        operationMethod,
        operationDescriptor,
        appendOwner,
        appendMethod,
        appendDescriptor,
        location,
        Shape.APPEND_POINT,
        expectedAppendPoints,
        injectionPoint,
        sourceLocals
    );
  }

  /**
   * The generated record equals would compare the int array by reference; this compares its
   * contents, and uses Objects.equals for the append fields because they are null on return
   * points.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ContextMenuBindingSpec spec)) {
      return false;
    }
    return expectedAppendPoints == spec.expectedAppendPoints
        && injectionPoint == spec.injectionPoint
        && location == spec.location
        && shape == spec.shape
        && operationOwner.equals(spec.operationOwner)
        && operationMethod.equals(spec.operationMethod)
        && operationDescriptor.equals(spec.operationDescriptor)
        && Objects.equals(appendOwner, spec.appendOwner)
        && Objects.equals(appendMethod, spec.appendMethod)
        && Objects.equals(appendDescriptor, spec.appendDescriptor)
        && Arrays.equals(sourceLocals, spec.sourceLocals);
  }

  /**
   * Kept consistent with equals by hashing the array's contents through Arrays.hashCode.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        operationOwner,
        operationMethod,
        operationDescriptor,
        appendOwner,
        appendMethod,
        appendDescriptor,
        location,
        shape,
        expectedAppendPoints,
        injectionPoint,
        Arrays.hashCode(sourceLocals)
    );
  }

  /**
   * Append owner, method and descriptor are left out, so two specs that differ only there print
   * the same.
   */
  @Override
  public String toString() {
    return "ContextMenuBindingSpec[" + operationOwner + "." + operationMethod + operationDescriptor
        + " -> " + location + "/" + shape
        + ", appendPoints=" + expectedAppendPoints
        + ", injectionPoint=" + injectionPoint
        + ", sourceLocals=" + Arrays.toString(sourceLocals) + "]";
  }

  /**
   * Both null and whitespace-only values throw IllegalArgumentException; otherwise the value is
   * returned unchanged.
   */
  private static String require(String value, String name) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(name + " must not be blank");
    }
    return value;
  }
}

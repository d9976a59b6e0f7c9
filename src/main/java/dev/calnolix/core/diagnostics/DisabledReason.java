package dev.calnolix.core.diagnostics;

/**
 * Stable reason codes for candidates that did not become executable plugins.
 */
public enum DisabledReason {
  INVALID_DESCRIPTOR,
  MISSING_DEPENDENCY,
  VERSION_MISMATCH,
  CYCLIC_DEPENDENCY,
  PERMISSION_DENIED,
  CLASSLOADER_FAILED,
  LOAD_FAILED,
  ENABLE_FAILED,
  /**
   * Catch-all for a candidate whose failure matches none of the codes above.
   */
  UNKNOWN
}

package dev.calnolix.bootstrap;

/**
 * A hook that reports a protocol id into NATIVE_OPTIMIZATION diagnostics.
 */
interface ReportedHookContributor extends HookContributor {
  /** Detector protocol; defaults to the hook id. */
  default String protocolId() {
    // Override when the reported detector id must differ from the hook id.
    return id();
  }
}

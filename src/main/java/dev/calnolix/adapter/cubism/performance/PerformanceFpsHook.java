package dev.calnolix.adapter.cubism.performance;

/**
 * Observer that counts Cubism scene renders for FPS measurement.
 */
public interface PerformanceFpsHook {
  /** Install the counting hook over the host frame renderer. */
  void install();

  /** Whether the counting hook is installed. */
  boolean isInstalled();

  /** Number of scene renders counted. */
  long renderSceneCalls();

  /** Remove the counting hook and stop observing. */
  void close();
}

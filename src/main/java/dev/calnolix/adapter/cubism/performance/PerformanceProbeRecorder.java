package dev.calnolix.adapter.cubism.performance;

/**
 * Receives the timings of probed host stages. {@link NativePerformanceProbeBridge} calls it from
 * woven code and never lets its failures reach the host.
 */
public interface PerformanceProbeRecorder {
  /** A stage starts; the returned value goes back to {@link #exit}. */
  long enter(PerformanceProbeMetric metric);

  /** The stage that {@link #enter} returned {@code startedNanos} for ends. */
  void exit(PerformanceProbeMetric metric, long startedNanos);

  /** A probe call failed; the recorder stops trusting its figures. */
  void fail();
}

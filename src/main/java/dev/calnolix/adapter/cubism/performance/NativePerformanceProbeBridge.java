/*
 * Lets woven code call a `PerformanceProbeRecorder` by numeric metric id without throwing back
 * into the host.
 */
package dev.calnolix.adapter.cubism.performance;

import dev.calnolix.core.runtime.work.FatalErrors;

public final class NativePerformanceProbeBridge {
  private NativePerformanceProbeBridge() {}

  /**
   * On a non-fatal throwable, marks the recorder failed and returns 0, which then reaches `exit`
   * as `startedNanos`.
   */
  public static long enter(PerformanceProbeRecorder recorder, int metricId) {
    try {
      return recorder.enter(PerformanceProbeMetric.byId(metricId));
    } catch (Throwable ignored) {
      FatalErrors.rethrowIfFatal(ignored);
      recorder.fail();
      return 0L;
    }
  }

  /**
   * Non-fatal throwables mark the recorder failed; `FatalErrors.rethrowIfFatal` decides which ones
   * propagate.
   */
  public static void exit(PerformanceProbeRecorder recorder, int metricId, long startedNanos) {
    try {
      recorder.exit(PerformanceProbeMetric.byId(metricId), startedNanos);
    } catch (Throwable ignored) {
      FatalErrors.rethrowIfFatal(ignored);
      recorder.fail();
    }
  }
}

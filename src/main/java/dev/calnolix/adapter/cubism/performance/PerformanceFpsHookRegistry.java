package dev.calnolix.adapter.cubism.performance;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide holder for the single published {@link PerformanceFpsHook}.
 */
public final class PerformanceFpsHookRegistry {
  private static final AtomicReference<PerformanceFpsHook> PUBLISHED = new AtomicReference<>();

  private PerformanceFpsHookRegistry() {}

  /**
   * Only one hook can be published. A second publish throws, even for the same hook, until clear
   * removes it.
   */
  public static void publish(PerformanceFpsHook hook) {
    Objects.requireNonNull(hook, "hook");
    if (!PUBLISHED.compareAndSet(null, hook)) {
      throw new IllegalStateException("performance FPS hook is already published");
    }
  }

  public static Optional<PerformanceFpsHook> installed() {
    return Optional.ofNullable(PUBLISHED.get());
  }

  /** Remove the published hook only if it is {@code hook}. */
  public static void clear(PerformanceFpsHook hook) {
    PUBLISHED.compareAndSet(Objects.requireNonNull(hook, "hook"), null);
  }
}

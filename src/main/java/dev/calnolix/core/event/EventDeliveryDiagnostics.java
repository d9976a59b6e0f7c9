/*
 * Forwards delivery diagnostics to a consumer and drops any non-fatal throwable that consumer
 * raises. Two concurrent sets of (owner, event type) pairs make denied and slow deliveries report
 * at most once per pair. release clears an owner's pairs, after which the same pair can report
 * again.
 */
package dev.calnolix.core.event;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Deduplicated, metadata-only delivery diagnostic fan-out.
 */
final class EventDeliveryDiagnostics {
  private static final String INTERNAL_PLUGIN_ID = "dev.calnolix.runtime.internal";
  private static final String NO_EVENT_TYPE = "";
  /**
   * The internal owner uses generation -1 so it is never equal to a key built with that plugin id
   * and a non-negative generation.
   */
  private static final PluginEventOwnerKey INTERNAL_OWNER =
    new PluginEventOwnerKey(INTERNAL_PLUGIN_ID, -1L);

  private final Consumer<RuntimeEventBroker.DeliveryDiagnostic> diagnosticSink;
  private final Duration slowDeliveryThreshold;
  private final Set<OwnerRoute> deniedDeliveries = ConcurrentHashMap.newKeySet();
  private final Set<OwnerRoute> slowDeliveries = ConcurrentHashMap.newKeySet();

  /**
   * Creates diagnostics that hide failures from publishers and deduplicate stable delivery findings.
   *
   * @param diagnosticSink the metadata-only diagnostic observer
   * @param slowDeliveryThreshold the subscriber execution threshold
   */
  EventDeliveryDiagnostics(
    Consumer<RuntimeEventBroker.DeliveryDiagnostic> diagnosticSink,
    Duration slowDeliveryThreshold
  ) {
    this.diagnosticSink = Objects.requireNonNull(diagnosticSink, "diagnosticSink");
    this.slowDeliveryThreshold = Objects.requireNonNull(
      slowDeliveryThreshold,
      "slowDeliveryThreshold"
    );
  }

  static PluginEventOwnerKey internalOwner() {
    return INTERNAL_OWNER;
  }

  void report(PluginEventOwnerKey owner, String eventType, RuntimeEventBroker.DeliveryDiagnostic.Code code) {
    report(new RuntimeEventBroker.DeliveryDiagnostic(owner, eventType, code));
  }

  /**
   * Only fatal errors escape this method, so a failing consumer cannot interrupt the caller that
   * reported.
   */
  void report(RuntimeEventBroker.DeliveryDiagnostic diagnostic) {
    try {
      diagnosticSink.accept(diagnostic);
    } catch (Throwable ignored) {
      // Diagnostic fan-out must not change publisher/drain control flow; fatal errors
      // from the observer are still rethrown.
      FatalErrors.rethrowIfFatal(ignored);
    }
  }

  void reportSchedulerRejected(PluginEventOwnerKey owner) {
    report(owner, NO_EVENT_TYPE, RuntimeEventBroker.DeliveryDiagnostic.Code.SCHEDULER_REJECTED);
  }

  /**
   * This method only records the pair; the returned flag is true on the first sighting so the
   * caller can report once.
   */
  boolean recordDeniedDelivery(
    PluginEventOwnerKey owner,
    Class<?> eventType
  ) {
    return deniedDeliveries.add(new OwnerRoute(owner, eventType));
  }

  void reportSlowDeliveryIfOverrun(
    PluginEventOwnerKey owner,
    Class<?> eventType,
    long startedNanos
  ) {
    // With a 50 ms threshold, an elapsed time of 49 ms returns here, while 50 ms or more reaches
    // the dedupe set. The nanoTime difference stays correct even across numeric wraparound.
    if (System.nanoTime() - startedNanos < slowDeliveryThreshold.toNanos()) {
      return;
    }
    if (slowDeliveries.add(new OwnerRoute(owner, eventType))) {
      report(owner, eventType.getName(), RuntimeEventBroker.DeliveryDiagnostic.Code.SUBSCRIBER_SLOW);
    }
  }

  /**
   * Both sets are cleared for the owner. Otherwise, entries would accumulate per generation and a
   * new registration under the same key would stay silenced.
   */
  void release(PluginEventOwnerKey owner) {
    deniedDeliveries.removeIf(route -> route.owner().equals(owner));
    slowDeliveries.removeIf(route -> route.owner().equals(owner));
  }

  private record OwnerRoute(
    PluginEventOwnerKey owner,
    Class<?> eventType
  ) {}
}

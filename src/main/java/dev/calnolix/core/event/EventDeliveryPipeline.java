package dev.calnolix.core.event;

import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.contract.PluginTask;
import dev.calnolix.core.runtime.contract.RuntimeCancellationToken;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.core.runtime.work.PluginWorkSubmission;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.event.EventBus;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Deliver immutable event snapshots through owner mailboxes.
 */
final class EventDeliveryPipeline {
  private static final String EVENT_TASK_TYPE = "event.subscribe";
  private static final String DEFAULT_CAPABILITY = "none";

  private final RuntimeScheduler scheduler;
  private final EventOwnerGenerations generations;
  private final EventSubscriptionRegistry registry;
  private final EventDeliveryDiagnostics diagnostics;
  private final PublicEventRouteCatalog publicRoutes;
  /**
   * An owner with no entry here is not permission-filtered at all; see mayDeliver.
   */
  private final ConcurrentMap<PluginEventOwnerKey, PermissionChecker> ownerPermissions =
    new ConcurrentHashMap<>();

  /**
   * Creates a delivery pipeline over already-bounded owner mailboxes.
   *
   * @param scheduler the mailbox drain scheduler
   * @param generations the owner-scoped mailbox set
   * @param registry the immutable subscription snapshots
   * @param diagnostics stable delivery diagnostics
   * @param publicRoutes the declaration-derived event routing catalog
   */
  EventDeliveryPipeline(
    RuntimeScheduler scheduler,
    EventOwnerGenerations generations,
    EventSubscriptionRegistry registry,
    EventDeliveryDiagnostics diagnostics,
    PublicEventRouteCatalog publicRoutes
  ) {
    this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    this.generations = Objects.requireNonNull(generations, "generations");
    this.registry = Objects.requireNonNull(registry, "registry");
    this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    this.publicRoutes = Objects.requireNonNull(publicRoutes, "publicRoutes");
  }

  /**
   * Applies least privilege with another owner principal's permissions.
   *
   * @param owner the owner receiving event notifications
   * @param permissionChecker another plugin principal whose permissions must not be exceeded
   */
  void bindOwnerPermissions(PluginEventOwnerKey owner, PermissionChecker permissionChecker) {
    // Repeated bindings stack: a permission must pass every bound checker.
    ownerPermissions.merge(
      Objects.requireNonNull(owner, "owner"),
      Objects.requireNonNull(permissionChecker, "permissionChecker"),
      (first, second) -> (permission, operation) -> {
        // The combined checker runs the earlier binding first, then the newly bound one.
        first.check(permission, operation);
        second.check(permission, operation);
      }
    );
  }

  void releaseOwner(PluginEventOwnerKey owner) {
    // After release, mayDeliver finds no checker and treats the owner as unfiltered. Diagnostics
    // routes are not cleared here.
    ownerPermissions.remove(owner);
  }

  /**
   * Dispatches to active exact subscriptions whose owner lifecycle and permission filter pass.
   *
   * @param event the event snapshot
   * @param <T> event type
   */
  <T extends EventBus.CalnolixEvent> void publishExact(T event) {
    // Exact routes skip assignability traversal, but must still respect owner lifecycle,
    // delivery-time permission checks, and bounded mailbox policy.
    var candidates = registry.exactRoute(event.getClass());
    for (var candidate : candidates) {
      // The route catalog gate runs before enqueue, which then applies its own lifecycle and
      // permission checks.
      if (publicRoutes.mayReceive(candidate.owner(), event.getClass())) {
        enqueue(event, candidate);
      }
    }
  }

  /**
   * Dispatches through the immutable subscription plan for the concrete event type.
   *
   * @param event the event snapshot
   * @param <T> event type
   */
  <T extends EventBus.CalnolixEvent> void publishRouted(T event) {
    // Lifecycle and permission filtering remain delivery-time checks, not part of the plan.
    var candidates = registry.dispatchPlan(event.getClass());
    for (var candidate : candidates) {
      if (publicRoutes.mayReceive(candidate.owner(), event.getClass())) {
        enqueue(event, candidate);
      }
    }
  }

  /**
   * Admits a compatible, permitted delivery to the owner's bounded mailbox.
   *
   * @param event the event snapshot
   * @param subscription the subscription that accepted this event type
   */
  void enqueue(
    EventBus.CalnolixEvent event,
    EventSubscription<? extends EventBus.CalnolixEvent> subscription
  ) {
    // Inactive or incompatible subscriptions receive nothing.
    if (!subscription.active()
      || !subscription.type().isInstance(event)) {
      // The isInstance check is what makes handing this event to the subscription's typed handler
      // sound.
      return;
    }

    // If no mailbox exists for this owner key, the event is dropped without a diagnostic.
    var owner = generations.find(subscription.owner());
    if (owner == null
      || !subscription.accepts(owner.lifecycleSnapshot())
      || !mayDeliver(subscription, event.getClass())) {
      return;
    }
    // Any result other than SCHEDULE or SATURATED schedules nothing here.
    var result = owner.enqueue(new EventDelivery(event, subscription));
    // Schedule only after mailbox admission.
    if (result == EventOwnerGenerations.EnqueueResult.SCHEDULE) {
      scheduleDrain(owner);
    } else if (result == EventOwnerGenerations.EnqueueResult.SATURATED) {
      // Saturation is reported on every occurrence; it is not deduplicated like denials or slow
      // deliveries.
      diagnostics.report(
        owner.key(),
        event.getClass().getName(),
        RuntimeEventBroker.DeliveryDiagnostic.Code.MAILBOX_SATURATED
      );
    }
  }

  private void scheduleDrain(EventOwnerGenerations.OwnerMailbox owner) {
    RuntimeCancellationToken token = owner.drainToken();
    PluginWorkSubmission submission = scheduler.submitEventDelivery(
      new PluginTask(
        EVENT_TASK_TYPE,
        owner.key().pluginId(),
        owner.key().pluginId() + " event generation " + owner.key().generation(),
        DEFAULT_CAPABILITY
      ),
      token,
      () -> drain(owner)
    );
    // Scheduler rejection is reported as a diagnostic, not thrown to the publisher.
    if (!submission.accepted()) {
      owner.rejectDrain();
      diagnostics.reportSchedulerRejected(owner.key());
    }
  }

  private void drain(EventOwnerGenerations.OwnerMailbox owner) {
    try {
      while (true) {
        var delivery = owner.nextDelivery();
        if (delivery == null) {
          // This wakeup ran dry; the finally block schedules a successor if more work arrived.
          return;
        }
        // Permission filtering is checked again at delivery time.
        if (!mayDeliver(delivery.subscription(), delivery.event().getClass())) {
          // Each delivery taken from the mailbox is finished exactly once, including deliveries
          // that are denied.
          owner.deliveryFinished();
          continue;
        }
        // Timing starts after the permission check, so only subscriber execution counts toward the
        // slow threshold.
        long startedNanos = System.nanoTime();
        try {
          delivery.deliver(owner.key());
        } catch (Throwable throwable) {
          // A subscriber exception ends its current event only; later events still drain.
          FatalErrors.rethrowIfFatal(throwable);
          diagnostics.report(
            owner.key(),
            delivery.event().getClass().getName(),
            RuntimeEventBroker.DeliveryDiagnostic.Code.SUBSCRIBER_FAILED
          );
        } finally {
          owner.deliveryFinished();
          // The slow check also runs when the subscriber threw.
          diagnostics.reportSlowDeliveryIfOverrun(
            owner.key(),
            delivery.event().getClass(),
            startedNanos
          );
        }
      }
    } finally {
      // Work enqueued after the loop saw an empty queue needs another drain.
      if (owner.drainFinished()) {
        // This submits a new task rather than calling drain directly, so the stack does not grow.
        scheduleDrain(owner);
      }
    }
  }

  boolean mayDeliver(
    EventSubscription<? extends EventBus.CalnolixEvent> subscription,
    Class<?> concreteType
  ) {
    // Unfiltered subscriptions never consult owner permissions.
    if (!subscription.permissionFiltered()) {
      return true;
    }
    var checker = ownerPermissions.get(subscription.owner());
    // Owners without bound permissions are not filtered.
    if (checker == null) {
      return true;
    }
    // Every caller passes the class of a CalnolixEvent instance, so this cast holds.
    @SuppressWarnings("unchecked")
    var eventType = (Class<? extends EventBus.CalnolixEvent>) concreteType;
    if (EventSubscriptionPermissionCatalog.isPermitted(eventType, checker)) {
      return true;
    }
    // Delivery is refused every time, but the diagnostic is sent only once per owner and concrete
    // type until released.
    if (diagnostics.recordDeniedDelivery(subscription.owner(), concreteType)) {
      diagnostics.report(
        subscription.owner(),
        concreteType.getName(),
        RuntimeEventBroker.DeliveryDiagnostic.Code.DELIVERY_PERMISSION_DENIED
      );
    }
    return false;
  }
}

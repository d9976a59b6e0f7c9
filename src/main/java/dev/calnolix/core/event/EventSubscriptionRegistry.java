/*
 * Stores subscriptions in a copy-on-write snapshot. Writers build a new list under a lock and
 * publish it through a volatile field, while readers take the current snapshot without locking.
 * Each snapshot lazily caches two routes per event class, exact-type and assignable, so a change
 * discards the old caches together with the old snapshot. Removal also deactivates each
 * subscription it drops.
 */
package dev.calnolix.core.event;

import dev.calnolix.sdk.event.EventBus;
import dev.calnolix.sdk.event.EventPriority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Every live subscription, kept as immutable snapshots: each change replaces the snapshot, and
 * each snapshot caches the routes it computed per concrete event type. Routes list subscriptions
 * in delivery order: priority, then entrypoint order, then method order, then registration order.
 */
final class EventSubscriptionRegistry {

    /**
     * Priorities compare in their enum's natural order, so the earliest constant delivers first.
     * The sequence tiebreak makes the order total, so every route is deterministic.
     */
    private static final Comparator<EventSubscription<?>> DELIVERY_ORDER =
            Comparator.<EventSubscription<?>, EventPriority>comparing(EventSubscription::priority)
                    .thenComparingInt(EventSubscription::entrypointOrdinal)
                    .thenComparingInt(EventSubscription::methodOrdinal)
                    .thenComparingLong(EventSubscription::sequence);

    private final AtomicLong sequence = new AtomicLong();
    private final Object writeLock = new Object();
    private volatile Snapshot snapshot = new Snapshot(List.of());

    /** Adds one subscription and returns it. */
    <T extends EventBus.CalnolixEvent> EventSubscription<T> subscribe(
            PluginEventOwnerKey owner,
            Class<T> type,
            EventPriority priority,
            int entrypointOrdinal,
            int methodOrdinal,
            boolean deliverWhileEnabling,
            boolean permissionFiltered,
            Consumer<T> listener) {
        // The sequence is taken before the lock, so concurrent callers may append in either order.
        // Routes sort by sequence anyway, so delivery order does not depend on that race.
        EventSubscription<T> subscription = new EventSubscription<>(
                sequence.incrementAndGet(),
                Objects.requireNonNull(owner, "owner"),
                Objects.requireNonNull(type, "type"),
                Objects.requireNonNull(priority, "priority"),
                entrypointOrdinal,
                methodOrdinal,
                deliverWhileEnabling,
                permissionFiltered,
                Objects.requireNonNull(listener, "listener"));
        synchronized (writeLock) {
            // Copying and replacing, instead of mutating, means a reader that already holds the
            // old snapshot sees a list and caches that never change under it.
            List<EventSubscription<? extends EventBus.CalnolixEvent>> next = new ArrayList<>(snapshot.all);
            next.add(subscription);
            snapshot = new Snapshot(next);
        }
        return subscription;
    }

    /** Deactivates and drops every subscription of {@code owner}. */
    void removeOwner(PluginEventOwnerKey owner) {
        synchronized (writeLock) {
            List<EventSubscription<? extends EventBus.CalnolixEvent>> next = new ArrayList<>();
            for (EventSubscription<? extends EventBus.CalnolixEvent> subscription : snapshot.all) {
                if (subscription.owner().equals(owner)) {
                    // A reader holding an older snapshot can still find this subscription in a
                    // cached route, so it is deactivated as well as dropped.
                    subscription.deactivate();
                } else {
                    next.add(subscription);
                }
            }
            snapshot = new Snapshot(next);
        }
    }

    /** Subscriptions to exactly {@code eventType}, in delivery order. */
    List<EventSubscription<? extends EventBus.CalnolixEvent>> exactRoute(Class<?> eventType) {
        // Reading the volatile field once ties the lookup and its cache entry to the same
        // snapshot, so a concurrent change never gets routes built from older data in its cache.
        Snapshot current = snapshot;
        return current.exact.computeIfAbsent(eventType,
                type -> current.select(subscription -> subscription.type() == type));
    }

    /** Subscriptions to {@code eventType} or any of its supertypes, in delivery order. */
    List<EventSubscription<? extends EventBus.CalnolixEvent>> dispatchPlan(Class<?> eventType) {
        Snapshot current = snapshot;
        return current.plans.computeIfAbsent(eventType,
                type -> current.select(subscription -> subscription.type().isAssignableFrom(type)));
    }

    private static final class Snapshot {
        private final List<EventSubscription<? extends EventBus.CalnolixEvent>> all;
        private final Map<Class<?>, List<EventSubscription<? extends EventBus.CalnolixEvent>>> exact =
                new ConcurrentHashMap<>();
        private final Map<Class<?>, List<EventSubscription<? extends EventBus.CalnolixEvent>>> plans =
                new ConcurrentHashMap<>();

        private Snapshot(List<EventSubscription<? extends EventBus.CalnolixEvent>> all) {
            // List.copyOf keeps the snapshot's list immutable even though writers pass in an
            // ArrayList they built.
            this.all = List.copyOf(all);
        }

        private List<EventSubscription<? extends EventBus.CalnolixEvent>> select(
                java.util.function.Predicate<EventSubscription<?>> matches) {
            List<EventSubscription<? extends EventBus.CalnolixEvent>> route = new ArrayList<>();
            for (EventSubscription<? extends EventBus.CalnolixEvent> subscription : all) {
                if (matches.test(subscription)) {
                    route.add(subscription);
                }
            }
            route.sort(DELIVERY_ORDER);
            return List.copyOf(route);
        }
    }
}

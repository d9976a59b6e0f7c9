/*
 * Keeps one bounded delivery queue per live owner generation, held in a concurrent map by owner
 * key, and coordinates admission, the single pending drain and shutdown through each mailbox's
 * monitor. A caller opens a mailbox, enqueues deliveries and schedules a drain when told SCHEDULE.
 * The drain loops on nextDelivery and deliveryFinished, then calls drainFinished and schedules
 * again when that returns true. Advancing to closing empties the queue and cancels the drain
 * token, after which awaitQuiescence waits only for subscribers already running.
 */
package dev.calnolix.core.event;

import dev.calnolix.core.runtime.contract.RuntimeCancellationToken;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The bounded mailbox of every live event owner generation.
 *
 * <p>A mailbox holds deliveries accepted for its owner until one drain at a time takes them out.
 * Admission answers whether the caller must schedule a drain ({@link EnqueueResult#SCHEDULE}), a
 * drain is already pending ({@link EnqueueResult#QUEUED}), the mailbox is full
 * ({@link EnqueueResult#SATURATED}) or the owner is closing ({@link EnqueueResult#CLOSED}).</p>
 */
final class EventOwnerGenerations {

    /** How admission went. */
    enum EnqueueResult {
        /** Accepted, and no drain is pending: the caller schedules one. */
        SCHEDULE,
        /** Accepted; the pending drain will take it. */
        QUEUED,
        /** Refused: the mailbox is at capacity. */
        SATURATED,
        /** Refused: the owner is closing. */
        CLOSED
    }

    /**
     * Bounds the deliveries queued but not yet taken in each mailbox; deliveries already in flight
     * are not counted against it.
     */
    private final int capacity;
    private final ConcurrentHashMap<PluginEventOwnerKey, OwnerMailbox> mailboxes = new ConcurrentHashMap<>();

    EventOwnerGenerations(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be positive: " + capacity);
        }
        this.capacity = capacity;
    }

    /** Opens the mailbox of a new owner generation. */
    OwnerMailbox open(PluginEventOwnerKey key) {
        OwnerMailbox mailbox = new OwnerMailbox(Objects.requireNonNull(key, "key"), capacity);
        // putIfAbsent makes opening atomic, so a second open of the same key fails instead of
        // replacing a mailbox whose queue and drain state may still be in use.
        if (mailboxes.putIfAbsent(key, mailbox) != null) {
            throw new IllegalStateException("event owner already open: " + key);
        }
        return mailbox;
    }

    /** The owner's mailbox, or null when it was never opened or has been removed. */
    OwnerMailbox find(PluginEventOwnerKey key) {
        return mailboxes.get(key);
    }

    /**
     * Removing does not close the mailbox: a holder of the old reference can still call it, and a
     * later open of the same key creates a fresh one.
     */
    void remove(PluginEventOwnerKey key) {
        mailboxes.remove(key);
    }

    /** One owner generation's mailbox. Every method may be called from any thread. */
    static final class OwnerMailbox {
        private final PluginEventOwnerKey key;
        private final int capacity;
        private final ArrayDeque<EventDelivery> queue = new ArrayDeque<>();
        private final RuntimeCancellationToken drainToken = new RuntimeCancellationToken();
        /**
         * lifecycle, drainPending and inFlight are read and written only under this mailbox's
         * monitor. drainPending stays true from a SCHEDULE admission until a drain ends dry or is
         * rejected, and inFlight counts deliveries taken but not yet finished.
         */
        private RuntimeEventBroker.OwnerLifecycle lifecycle = RuntimeEventBroker.OwnerLifecycle.CREATED;
        private boolean drainPending;
        private int inFlight;

        private OwnerMailbox(PluginEventOwnerKey key, int capacity) {
            this.key = key;
            this.capacity = capacity;
        }

        PluginEventOwnerKey key() {
            return key;
        }

        synchronized RuntimeEventBroker.OwnerLifecycle lifecycleSnapshot() {
            return lifecycle;
        }

        /** Moves the owner forward; a closing owner never becomes live again. */
        synchronized void advance(RuntimeEventBroker.OwnerLifecycle next) {
            // Ordinals only move forward, so advancing to an earlier or equal state leaves the
            // lifecycle unchanged.
            if (lifecycle.ordinal() < next.ordinal()) {
                lifecycle = next;
            }
            if (next.ordinal() >= RuntimeEventBroker.OwnerLifecycle.CLOSING.ordinal()) {
                // Accepted but undelivered events are dropped; the token keeps a queued drain from
                // starting.
                queue.clear();
                drainToken.cancel();
                notifyAll();
            }
        }

        /** The token of this mailbox's drains; cancelled once the owner starts closing. */
        RuntimeCancellationToken drainToken() {
            return drainToken;
        }

        synchronized EnqueueResult enqueue(EventDelivery delivery) {
            Objects.requireNonNull(delivery, "delivery");
            if (closing()) {
                return EnqueueResult.CLOSED;
            }
            // Example with capacity 2: while two deliveries are queued, a third is SATURATED, even
            // if an earlier one is in flight.
            if (queue.size() >= capacity) {
                return EnqueueResult.SATURATED;
            }
            queue.add(delivery);
            if (drainPending) {
                return EnqueueResult.QUEUED;
            }
            // Only the first delivery accepted after a drain ends sees SCHEDULE. Later ones see
            // QUEUED until drainFinished or rejectDrain clears the flag.
            drainPending = true;
            return EnqueueResult.SCHEDULE;
        }

        /** The next delivery for the running drain, or null when it should stop. */
        synchronized EventDelivery nextDelivery() {
            if (closing()) {
                return null;
            }
            EventDelivery next = queue.poll();
            if (next != null) {
                // Counting the taken delivery keeps awaitQuiescence waiting until the caller
                // reports it with deliveryFinished.
                inFlight++;
            }
            return next;
        }

        /** Ends one delivery taken with {@link #nextDelivery()}. */
        synchronized void deliveryFinished() {
            if (inFlight > 0) {
                inFlight--;
            }
            notifyAll();
        }

        /**
         * Ends a drain. Returns true when deliveries arrived after it ran dry, in which case the
         * drain stays pending and the caller schedules the next one.
         */
        synchronized boolean drainFinished() {
            // Keeping drainPending true here stops a concurrent enqueue from also answering
            // SCHEDULE, so at most one drain is ever pending.
            if (!queue.isEmpty() && !closing()) {
                return true;
            }
            drainPending = false;
            notifyAll();
            return false;
        }

        /** The scheduler refused the drain; the next admission schedules again. */
        synchronized void rejectDrain() {
            drainPending = false;
            notifyAll();
        }

        /**
         * Waits up to {@code bound} until no subscriber runs for this owner and, unless the owner
         * is closing, nothing is queued. A zero bound only polls.
         */
        synchronized boolean awaitQuiescence(Duration bound) throws InterruptedException {
            // A negative bound is treated as zero, and then the loop returns false at once unless
            // the mailbox is already quiescent.
            long deadline = System.nanoTime() + Math.max(0L, bound.toNanos());
            while (!quiescent()) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    return false;
                }
                // Woken by deliveryFinished, drainFinished, rejectDrain or advance, each of which
                // calls notifyAll. The monitor is released while waiting.
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
            }
            return true;
        }

        private boolean quiescent() {
            // Once closing, nextDelivery hands out nothing more, so only a running subscriber
            // counts; a drain that never starts holds nothing.
            return inFlight == 0 && (closing() || (queue.isEmpty() && !drainPending));
        }

        private boolean closing() {
            return lifecycle.ordinal() >= RuntimeEventBroker.OwnerLifecycle.CLOSING.ordinal();
        }
    }
}

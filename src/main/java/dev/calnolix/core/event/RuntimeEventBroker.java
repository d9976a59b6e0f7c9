/*
 * Creates one Owner per plugin generation, giving it a broker-wide generation number, a mailbox, a
 * route registration, delivery permissions and a work lane; the Owner later tears down all but the
 * lane in close. Publishing only checks for null and hands the event to the delivery pipeline,
 * which shares the mailbox table, subscription registry, route catalog and diagnostics with this
 * class. An Owner is expected to move through beginInitializing, beginEnabling and activate as its
 * plugin loads, and through beginClosing, awaitQuiescence and close as it unloads. Its lane is
 * ended separately by the executor methods.
 */
package dev.calnolix.core.event;

import dev.calnolix.core.runtime.ContextClassLoaderScope;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.UncheckedThrowableException;
import dev.calnolix.core.runtime.work.PluginWorkExecutorRegistry;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.event.EventBus;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The runtime's event broker. Each plugin generation is an {@link Owner} with a bounded mailbox;
 * a published event is routed to every matching subscription whose owner may receive it (the
 * declared routes of {@link PublicEventRouteCatalog}), accepts it in its current lifecycle, and
 * holds the permissions the event needs. The owner's mailbox is then drained on the owner's lane
 * of the {@link RuntimeScheduler}, one drain at a time, so subscribers of one plugin run in order
 * and never on the publisher's thread. Refusals and slow or failing subscribers are reported to
 * the diagnostic sink and never reach the publisher.
 */
public final class RuntimeEventBroker {

    /** Mailbox capacity of each owner generation. */
    public static final int DEFAULT_MAILBOX_CAPACITY = 256;
    /** A subscriber that runs this long or longer is reported once per owner and event type. */
    public static final Duration DEFAULT_SLOW_DELIVERY = Duration.ofMillis(50);

    /**
     * One delivery finding, carrying metadata only: never the event itself.
     *
     * @param owner the receiving owner, or the runtime's internal owner
     * @param eventType the event's class name, empty when the finding is not about one event
     * @param code what happened
     */
    public record DeliveryDiagnostic(PluginEventOwnerKey owner, String eventType, Code code) {
        /** What a delivery finding reports. */
        public enum Code {
            /** The owner's mailbox was full and the event was dropped for it. */
            MAILBOX_SATURATED,
            /** The scheduler refused to drain the owner's mailbox. */
            SCHEDULER_REJECTED,
            /** A subscriber threw. */
            SUBSCRIBER_FAILED,
            /** A subscriber ran past the slow-delivery threshold. */
            SUBSCRIBER_SLOW,
            /** The owner lacks a permission the event needs. */
            DELIVERY_PERMISSION_DENIED
        }

        /**
         * Rejecting null here lets every sink read all three parts without checks, so a finding
         * that is not about one event has to pass an empty eventType.
         */
        public DeliveryDiagnostic {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(eventType, "eventType");
            Objects.requireNonNull(code, "code");
        }
    }

    /**
     * Where an owner generation stands. Subscriptions receive events while ACTIVE, and while
     * INITIALIZING or ENABLING only when they opted in; CLOSING and CLOSED receive nothing.
     */
    public enum OwnerLifecycle {
        /**
         * Owner's beginInitializing, beginEnabling, activate, beginClosing and close advance to
         * the later constants in declaration order; no Owner method names CREATED.
         */
        CREATED,
        INITIALIZING,
        ENABLING,
        ACTIVE,
        CLOSING,
        CLOSED
    }

    private final RuntimeScheduler scheduler;
    /**
     * The table of owner mailboxes, built with the per-owner capacity given to the constructor and
     * shared with the pipeline; close removes an owner's entry.
     */
    private final EventOwnerGenerations generations;
    /**
     * Shared by the pipeline for dispatch, by Owner for subscribing and removal, and by
     * hasObserversFor.
     */
    private final EventSubscriptionRegistry registry = new EventSubscriptionRegistry();
    private final PublicEventRouteCatalog routes = new PublicEventRouteCatalog();
    private final EventDeliveryDiagnostics diagnostics;
    private final EventDeliveryPipeline pipeline;
    private final EventSubscriberInvoker invoker = new EventSubscriberInvoker();
    /**
     * One counter for all plugins, so generation numbers are unique across the broker rather than
     * per plugin: opening a, then b, then a again yields a#1, b#2, a#3.
     */
    private final AtomicLong ownerGenerations = new AtomicLong();
    /**
     * Holds one reference per requested class, created on the first request and never removed
     * here.
     */
    private final Map<Class<?>, AtomicReference<?>> baselines = new ConcurrentHashMap<>();

    public RuntimeEventBroker(RuntimeScheduler scheduler, Consumer<DeliveryDiagnostic> diagnosticSink) {
        this(scheduler, diagnosticSink, DEFAULT_MAILBOX_CAPACITY, DEFAULT_SLOW_DELIVERY);
    }

    /**
     * Field initializers have already built the registry and the route catalog. Generations and
     * diagnostics are built here first because the pipeline takes all four at construction.
     */
    RuntimeEventBroker(RuntimeScheduler scheduler, Consumer<DeliveryDiagnostic> diagnosticSink,
            int mailboxCapacity, Duration slowDelivery) {
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.generations = new EventOwnerGenerations(mailboxCapacity);
        this.diagnostics = new EventDeliveryDiagnostics(diagnosticSink, slowDelivery);
        this.pipeline = new EventDeliveryPipeline(scheduler, generations, registry, diagnostics, routes);
    }

    /**
     * Opens the event owner of a new plugin generation: a fresh generation number, an empty
     * mailbox, the descriptor's routes, the owner's permissions for delivery-time filtering, and a
     * fresh work lane for the plugin.
     */
    public Owner openOwner(PluginDescriptor descriptor, PermissionChecker permissions) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(permissions, "permissions");
        PluginEventOwnerKey key = new PluginEventOwnerKey(descriptor.id(), ownerGenerations.incrementAndGet());
        EventOwnerGenerations.OwnerMailbox mailbox = generations.open(key);
        // Routes are registered before the Owner is handed out, so its subscriptions are checked
        // against its imports from the start; without a registration, mayReceive would allow only
        // types that no plugin, or its own plugin id, exports.
        routes.register(key, descriptor);
        pipeline.bindOwnerPermissions(key, permissions);
        // The lane is opened by plugin id, while everything else here is keyed by the generation
        // key.
        return new Owner(key, mailbox, scheduler.executors().open(descriptor.id()));
    }

    /** Delivers a runtime event to every subscription of its type or a supertype. */
    public <T extends EventBus.CalnolixEvent> void publishRuntime(T event) {
        pipeline.publishRouted(Objects.requireNonNull(event, "event"));
    }

    /** Delivers an event only to subscriptions of exactly its class; for high-rate events. */
    public <T extends EventBus.CalnolixEvent> void publishExact(T event) {
        pipeline.publishExact(Objects.requireNonNull(event, "event"));
    }

    /**
     * Whether any live subscription would be offered an event of this type, so a publisher can
     * skip building an event nobody receives.
     */
    public boolean hasObserversFor(Class<? extends EventBus.CalnolixEvent> eventType) {
        // Counts subscriptions that report active without asking the route catalog or the owner's
        // permissions, so a true answer does not promise that any delivery happens.
        return registry.dispatchPlan(Objects.requireNonNull(eventType, "eventType")).stream()
                .anyMatch(EventSubscription::active);
    }

    /**
     * The shared runtime-wide instance of an observed service, such as the work-time tracker that
     * publishes activity events: set once by whoever runs it, read by every plugin context. Empty
     * until set.
     */
    @SuppressWarnings("unchecked")
    public <T> AtomicReference<T> observationBaseline(Class<T> type) {
        // Every call for the same class returns the same reference; the cast is unchecked, so what
        // callers store is not checked against the type at run time.
        return (AtomicReference<T>) baselines.computeIfAbsent(
                Objects.requireNonNull(type, "type"), ignored -> new AtomicReference<>());
    }

    /** One plugin generation's side of the broker. Every method may be called from any thread. */
    public final class Owner {
        private final PluginEventOwnerKey key;
        private final EventOwnerGenerations.OwnerMailbox mailbox;
        private final PluginWorkExecutorRegistry.Lane lane;
        /**
         * Set by the first close so that a later call returns at once instead of repeating the
         * teardown.
         */
        private volatile boolean closed;

        private Owner(PluginEventOwnerKey key, EventOwnerGenerations.OwnerMailbox mailbox,
                PluginWorkExecutorRegistry.Lane lane) {
            this.key = key;
            this.mailbox = mailbox;
            this.lane = lane;
        }

        public PluginEventOwnerKey key() {
            return key;
        }

        /**
         * Subscribes the generated subscribers of this generation's entrypoints. They receive events
         * only once the owner is ACTIVE, each in the entrypoint's class loader, and only while the
         * owner holds the permissions the event needs.
         *
         * @throws IllegalArgumentException when a subscriber belongs to none of the entrypoints
         */
        public void registerAnnotated(List<EventSubscriberDescriptor> subscribers, List<?> entrypoints) {
            Objects.requireNonNull(subscribers, "subscribers");
            Objects.requireNonNull(entrypoints, "entrypoints");
            // All descriptors are checked before any is subscribed, so one foreign subscriber
            // leaves no partial registration behind.
            for (EventSubscriberDescriptor subscriber : subscribers) {
                int ordinal = subscriber.entrypointOrdinal();
                // The entrypoint must be the very instance at its ordinal, not an equal one; with
                // two entrypoints, ordinal 2 or -1 is refused.
                if (ordinal < 0 || ordinal >= entrypoints.size() || entrypoints.get(ordinal) != subscriber.entrypoint()) {
                    throw new IllegalArgumentException("subscriber " + subscriber + " is not one of " + key + "'s entrypoints");
                }
            }
            for (EventSubscriberDescriptor subscriber : subscribers) {
                subscribe(subscriber);
            }
        }

        private <T extends EventBus.CalnolixEvent> void subscribe(EventSubscriberDescriptor subscriber) {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) subscriber.eventType();
            // Taken once from the entrypoint instance's class when subscribing, so every later
            // delivery runs with that entrypoint's loader.
            ClassLoader loader = subscriber.entrypoint().getClass().getClassLoader();
            registry.subscribe(key, type, subscriber.priority(), subscriber.entrypointOrdinal(),
                    subscriber.methodIndex(), false, true, event -> {
                        // The scope is closed even when the subscriber throws. Unchecked failures
                        // pass through unchanged, while checked ones are wrapped because the
                        // consumer cannot declare them.
                        try (ContextClassLoaderScope ignored = ContextClassLoaderScope.bind(loader)) {
                            invoker.invoke(subscriber, event);
                        } catch (RuntimeException | Error failure) {
                            throw failure;
                        } catch (Throwable failure) {
                            throw new UncheckedThrowableException(failure);
                        }
                    });
        }

        /**
         * Each of these three only moves the mailbox's lifecycle forward, and the lifecycle
         * decides whether new events are accepted; annotated subscribers take events only from
         * activate on.
         */
        public void beginInitializing() {
            mailbox.advance(OwnerLifecycle.INITIALIZING);
        }

        public void beginEnabling() {
            mailbox.advance(OwnerLifecycle.ENABLING);
        }

        public void activate() {
            mailbox.advance(OwnerLifecycle.ACTIVE);
        }

        /**
         * Fences the owner: its subscriptions end, queued events are dropped, and no new ones are
         * accepted. A subscriber already running may finish. Repeated calls do nothing more.
         */
        public void beginClosing() {
            // The lifecycle moves first, so events published before the subscriptions are removed
            // are already refused by the CLOSING state.
            mailbox.advance(OwnerLifecycle.CLOSING);
            registry.removeOwner(key);
        }

        /**
         * Waits up to {@code bound} until no subscriber of this owner runs (after
         * {@link #beginClosing()}) or nothing is pending at all (before it). A zero bound polls.
         */
        public boolean awaitQuiescence(Duration bound) {
            try {
                return mailbox.awaitQuiescence(Objects.requireNonNull(bound, "bound"));
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and false is returned, the same answer as a bound
                // that ran out.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /** Ends the owner for good and forgets its routes, permissions and findings. */
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // Teardown runs in this order: fence and drop subscriptions, mark CLOSED, then forget
            // the mailbox, routes, bound permissions and findings for this key. It neither waits
            // for running subscribers nor touches the lane; callers use awaitQuiescence and the
            // executor methods for that.
            beginClosing();
            mailbox.advance(OwnerLifecycle.CLOSED);
            generations.remove(key);
            routes.release(key);
            pipeline.releaseOwner(key);
            diagnostics.release(key);
        }

        /** Stops admitting new work to this generation's lane; queued work goes on. */
        public void claimExecutors() {
            lane.claim();
        }

        /** Ends this generation's lane, letting a running task finish. */
        public void releaseExecutors() {
            lane.release();
        }

        /** Ends this generation's lane and interrupts a running task. */
        public void discardExecutors() {
            lane.discard();
        }

        @Override
        public String toString() {
            return "event owner " + key;
        }
    }
}

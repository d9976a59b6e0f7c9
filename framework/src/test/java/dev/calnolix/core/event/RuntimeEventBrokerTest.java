/*
 * Drives RuntimeEventBroker on a real RuntimeScheduler. Each plugin gets an Owner, opened from its
 * descriptor and a permission checker; subscribers are registered on it, and it then moves through
 * beginInitializing, activate and beginClosing. The tests check that only active owners receive
 * events and that an exported event type reaches only its provider and declared importers. They
 * also check that delivery needs the event's permission, with each denial reported once, and that
 * a full mailbox drops and reports events. Deliveries run on scheduler threads, so assertions poll
 * with eventually, and every list the handlers touch is copy-on-write.
 */
package dev.calnolix.core.event;

import dev.calnolix.core.descriptor.CorePluginDescriptor;
import dev.calnolix.core.runtime.DefaultWorkBudgetPolicy;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.work.PluginWorkExecutorRegistry;
import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.cubism.recentfile.RecentFileId;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewCapturedEvent;
import dev.calnolix.sdk.event.CalnolixEvent;
import dev.calnolix.sdk.event.EventBus;
import dev.calnolix.sdk.event.EventPriority;
import dev.calnolix.sdk.event.EventSubscriberRegistrar;
import dev.calnolix.sdk.event.GeneratedSubscriberCatalog;
import dev.calnolix.sdk.event.SubscribeEvent;
import dev.calnolix.sdk.permission.PluginPermission;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuntimeEventBrokerTest {
    public record Ping(int value) implements CalnolixEvent {
    }

    /**
     * Handlers run on scheduler worker threads while the test thread reads received, hence the
     * concurrent list.
     */
    public static final class Listener {
        final List<Integer> received = new CopyOnWriteArrayList<>();

        @SubscribeEvent(priority = EventPriority.HIGH)
        public void onPing(Ping ping) {
            received.add(ping.value());
        }
    }

    /**
     * Hand-written in the form a generated catalog takes; it registers onPing with the same HIGH
     * priority the annotation declares, and the first test reads that priority back from the
     * loader's result.
     */
    public static final class Listener__CalnolixSubscriberCatalog implements GeneratedSubscriberCatalog<Listener> {
        @Override public Class<Listener> entrypointType() { return Listener.class; }

        @Override
        public void register(Listener target, EventSubscriberRegistrar registrar) {
            // Arguments: event type, priority, an order value of 0, the full method signature as
            // an identifier, and a handler that casts back to Ping.
            registrar.register(Ping.class, EventPriority.HIGH, 0,
                    "dev.calnolix.core.event.RuntimeEventBrokerTest.Listener#onPing(dev.calnolix.core.event.RuntimeEventBrokerTest.Ping):void",
                    event -> target.onPing((Ping) event));
        }
    }

    private final List<RuntimeEventBroker.DeliveryDiagnostic> diagnostics = new CopyOnWriteArrayList<>();
    private final RuntimeScheduler scheduler = new RuntimeScheduler(new DefaultWorkBudgetPolicy(),
            new PluginWorkExecutorRegistry(5_000L, 1, 64, event -> { }, Clock.systemUTC()), event -> { });
    /**
     * The broker reports diagnostics into the shared list that the permission and mailbox tests
     * assert on exactly.
     */
    private final RuntimeEventBroker broker = new RuntimeEventBroker(scheduler, diagnostics::add, 2, Duration.ofSeconds(5));

    @AfterEach
    void close() {
        // Closing the scheduler after each test stops its workers, which the broker depends on.
        scheduler.close();
    }

    /**
     * Minimal descriptor where only id, permissions, exports and imports vary; each permission id
     * becomes an application-scoped reference.
     */
    private static PluginDescriptor descriptor(String id, List<String> permissions,
            List<PluginDescriptor.EventExport> exports, List<PluginDescriptor.EventImport> imports) {
        return new CorePluginDescriptor(id, id, "1.0.0", "", List.of(), ">=0.1.0", List.of(), "", Optional.empty(),
                List.of(), new CorePluginDescriptor.CoreI18n("i18n/messages", List.of()), List.of(),
                permissions.stream().<PluginDescriptor.PermissionRef>map(permission ->
                        new CorePluginDescriptor.CorePermissionRef(permission, "application", Optional.empty())).toList(),
                List.of(), new CorePluginDescriptor.CoreEnvironment(false, "none"), Optional.empty(), List.of(),
                exports, imports, List.of(), false);
    }

    /**
     * Builds a subscriber directly, at NORMAL priority with a fixed "test#on" signature, for tests
     * that bypass the catalog loader.
     */
    private static EventSubscriberDescriptor subscriber(Object target, Class<? extends EventBus.CalnolixEvent> type,
            Consumer<EventBus.CalnolixEvent> handler) {
        return new EventSubscriberDescriptor(0, target, type, EventPriority.NORMAL, 0, "test#on", handler);
    }

    /**
     * Retries the assertion every 5 ms for up to 5 seconds and rethrows the last failure, because
     * delivery happens asynchronously.
     */
    private static void eventually(Runnable assertion) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (true) {
            try {
                assertion.run();
                return;
            } catch (AssertionError notYet) {
                // The deadline is checked only after a failed attempt, so the assertion always
                // runs at least once.
                if (System.nanoTime() > deadline) {
                    throw notYet;
                }
                Thread.sleep(5);
            }
        }
    }

    @Test
    void generatedSubscribersReceiveRoutedEventsOnlyWhileActiveAndOnlyDeclaredExports() throws Exception {
        Listener listener = new Listener();
        List<EventSubscriberDescriptor> subscribers = new GeneratedSubscriberCatalogLoader()
                .inspect(List.of(listener), Listener.class.getClassLoader());
        // The HIGH priority came through the catalog, not from the annotation's reflection.
        assertEquals(EventPriority.HIGH, subscribers.get(0).priority());
        PluginDescriptor plain = descriptor("dev.example.tool", List.of(), List.of(), List.of());
        // plain declares no import of Ping's type, so the check refuses it; the importing
        // descriptor below passes the same check with the same subscribers.
        assertThrows(IllegalArgumentException.class,
                () -> EventSubscriptionPermissionCatalog.requireDeclared(plain, subscribers));
        RuntimeEventBroker.Owner owner = broker.openOwner(plain, PermissionChecker.from(List.of()));
        owner.registerAnnotated(subscribers, List.of(listener));
        owner.beginInitializing();
        // Published while the owner is only initializing, so Ping 1 is never delivered.
        broker.publishRuntime(new Ping(1));
        owner.activate();
        broker.publishRuntime(new Ping(2));
        // Only Ping 2, sent after activation, arrives.
        eventually(() -> assertEquals(List.of(2), listener.received));

        // Once another plugin exports Ping, only the provider and its importers receive it.
        broker.openOwner(descriptor("dev.example.base", List.of(),
                List.of(new CorePluginDescriptor.CoreEventExport("base.ping", "1.0.0", Ping.class.getName())),
                List.of()), PermissionChecker.from(List.of()));
        // Now that base exports Ping's type, the plain owner is neither provider nor importer, and
        // the importer is not open yet, so Ping 3 reaches no listener.
        broker.publishRuntime(new Ping(3));
        Listener importer = new Listener();
        PluginDescriptor importing = descriptor("dev.example.user", List.of(), List.of(), List.of(
                new CorePluginDescriptor.CoreEventImport("dev.example.base", "base.ping", "^1.0.0", Ping.class.getName(), true)));
        EventSubscriptionPermissionCatalog.requireDeclared(importing, subscribers);
        RuntimeEventBroker.Owner importerOwner = broker.openOwner(importing, PermissionChecker.from(List.of()));
        importerOwner.registerAnnotated(new GeneratedSubscriberCatalogLoader()
                .inspect(List.of(importer), Listener.class.getClassLoader()), List.of(importer));
        // The importer goes straight to active without beginInitializing.
        importerOwner.activate();
        broker.publishRuntime(new Ping(4));
        eventually(() -> assertEquals(List.of(4), importer.received));
        // Ping 4 reached only the importer; the first listener still has just Ping 2.
        assertEquals(List.of(2), listener.received);
    }

    @Test
    void deliveryNeedsTheEventsPermissionAndDeniesAreReportedOnce() throws Exception {
        List<CubismPermissionGate.Denial> audit = new CopyOnWriteArrayList<>();
        List<EventBus.CalnolixEvent> received = new CopyOnWriteArrayList<>();
        // Grants the one permission the granted owner needs to receive recent-preview events.
        PluginPermission manage = new PluginPermission() {
            @Override public String id() { return "calnolix.ui.recent-preview.manage"; }
            @Override public String scope() { return "application"; }
            @Override public String reason() { return "board"; }
        };
        // This gate holds no permissions and records every denial in audit.
        RuntimeEventBroker.Owner denied = broker.openOwner(descriptor("dev.example.denied", List.of(), List.of(), List.of()),
                PermissionChecker.from(new CubismPermissionGate("dev.example.denied", List.of(), audit::add, Clock.systemUTC())));
        RuntimeEventBroker.Owner granted = broker.openOwner(descriptor("dev.example.granted", List.of(), List.of(), List.of()),
                PermissionChecker.from(List.of(manage)));
        Object target = new Object();
        denied.registerAnnotated(List.of(subscriber(target, RecentPreviewCapturedEvent.class, received::add)), List.of(target));
        // The granted owner subscribes to the CalnolixEvent supertype and still receives the
        // concrete event, while the denied owner subscribes to the exact type.
        granted.registerAnnotated(List.of(subscriber(target, CalnolixEvent.class, received::add)), List.of(target));
        denied.activate();
        granted.activate();
        RecentPreviewCapturedEvent captured = new RecentPreviewCapturedEvent(new RecentFileId("a"));
        broker.publishRuntime(captured);
        broker.publishRuntime(captured);
        // Both received entries come from the granted owner: the audit below shows each delivery
        // to the denied owner was refused.
        eventually(() -> assertEquals(List.of(captured, captured), received));
        assertEquals(2, audit.size());
        // The gate audited both refusals, but the broker reported the denied owner and event type
        // pair only once.
        assertEquals(List.of(new RuntimeEventBroker.DeliveryDiagnostic(denied.key(), RecentPreviewCapturedEvent.class.getName(),
                RuntimeEventBroker.DeliveryDiagnostic.Code.DELIVERY_PERMISSION_DENIED)), diagnostics);
    }

    @Test
    void aFullMailboxDropsAndReportsAndClosingWaitsForTheRunningSubscriber() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        List<Integer> received = new CopyOnWriteArrayList<>();
        RuntimeEventBroker.Owner owner = broker.openOwner(descriptor("dev.example.slow", List.of(), List.of(), List.of()),
                PermissionChecker.from(List.of()));
        Object target = new Object();
        // The handler signals that it started, then blocks for up to 5 seconds until the test
        // releases it.
        owner.registerAnnotated(List.of(subscriber(target, Ping.class, event -> {
            started.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            received.add(((Ping) event).value());
        })), List.of(target));
        owner.activate();
        broker.publishRuntime(new Ping(1));
        // Waiting until Ping 1 is running ensures the next pings queue behind it rather than
        // start.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Three pings arrive while Ping 1 holds the owner's delivery; exactly one is refused,
        // giving the single MAILBOX_SATURATED report asserted below.
        for (int value = 2; value <= 4; value++) {
            broker.publishRuntime(new Ping(value));
        }
        assertEquals(List.of(RuntimeEventBroker.DeliveryDiagnostic.Code.MAILBOX_SATURATED),
                diagnostics.stream().map(RuntimeEventBroker.DeliveryDiagnostic::code).toList());
        owner.beginClosing();
        // A zero wait returns false because the handler is still blocked.
        assertFalse(owner.awaitQuiescence(Duration.ZERO));
        release.countDown();
        assertTrue(owner.awaitQuiescence(Duration.ofSeconds(5)));
        // Events queued behind the running one are dropped once the owner closes.
        assertEquals(List.of(1), received);
        // The closed owner's subscribers are gone, so nothing observes Ping any more.
        assertFalse(broker.hasObserversFor(Ping.class));
    }
}

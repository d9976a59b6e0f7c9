/*
 * Exercises two pieces of plugin-facing kernel wiring against real collaborators under a temporary
 * home. The first test builds a scheduler, a host session whose adapter access is wrapped by a
 * proxy, and a context factory bound to an export-settings authority. It then checks that an
 * export option contributed through a plugin's context stays claimed until that plugin's scope
 * closes. The second drives a workspace read service over a shared host-read lane and checks that
 * a read still waiting when the lane closes completes as unavailable without reaching the host.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasAutoLayoutSelection;
import dev.calnolix.adapter.host.HostSession;
import dev.calnolix.adapter.host.HostSessionSnapshotSource;
import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.diagnostics.PluginWorkBudgetEvent;
import dev.calnolix.core.runtime.DefaultWorkBudgetPolicy;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.work.PluginWorkExecutorRegistry;
import dev.calnolix.exportsettings.HostDocumentExportSettingsIdentitySource;
import dev.calnolix.exportsettings.RuntimeExportSettingsAuthority;
import dev.calnolix.failure.RuntimeFailureCollector;
import dev.calnolix.hostread.ProjectWorkspaceHostReadResult;
import dev.calnolix.hostread.RuntimeAsyncHostReadService;
import dev.calnolix.hostread.SharedAsyncHostReadLane;
import dev.calnolix.sdk.hostread.AsyncHostReadErrorCode;
import dev.calnolix.sdk.cubism.export.ExportSettingsContributionRegistry;
import dev.calnolix.sdk.cubism.export.ExportSettingsDecision;
import dev.calnolix.sdk.cubism.export.ProtectedExportContribution;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection;
import dev.calnolix.sdk.plugin.DisposableScope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the context factory hands each plugin generation. */
class KernelPluginContextFactoryTest {
    /**
     * Fresh directory per test; the log folder and the factory's home both live under it.
     */
    @TempDir
    Path home;

    @Test
    void exportOptionStaysWithTheBoundAuthorityUntilThePluginScopeCloses() throws Exception {
        // The session log lives under the temporary home and is closed last, after every component
        // built with it.
        KernelLog log = KernelLog.openSession(home.resolve("logs"), Clock.systemUTC(), 1L, KernelLog.Sink.NONE);
        // Budget events are ignored; the test checks only export-option ownership.
        Consumer<PluginWorkBudgetEvent> events = event -> { };
        RuntimeScheduler scheduler = new RuntimeScheduler(new DefaultWorkBudgetPolicy(),
                new PluginWorkExecutorRegistry(5_000L, 1, 64, events, Clock.systemUTC()), events);
        // Atlas layout persistence that loads nothing and discards saves, so the session starts
        // without a stored selection.
        HostSession session = new HostSession(new TextureAtlasAutoLayoutSelection.Persistence() {
            @Override public Optional<TextureAtlasLayoutSelection> load() { return Optional.empty(); }
            @Override public void save(TextureAtlasLayoutSelection selection) { }
        });
        // The session as an admitted 5.3.04 editor reports it; the option API is declared from 5.1.00.
        RuntimeHostAdapterAccess base = session.adapterAccess();
        // Proxy that overrides only the reported editor version and forwards every other call to
        // the real access.
        RuntimeHostAdapterAccess access = (RuntimeHostAdapterAccess) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {RuntimeHostAdapterAccess.class},
                (proxy, method, arguments) -> {
                    if (method.getName().equals("cubismEditorVersion")) {
                        return Optional.of("5.3.04");
                    }
                    try {
                        return method.invoke(base, arguments);
                    } catch (InvocationTargetException failure) {
                        // Reflective invoke wraps whatever the target throws; rethrowing the cause
                        // lets callers see the original exception instead of an
                        // undeclared-throwable wrapper.
                        throw failure.getCause();
                    }
                });
        // The lifecycle services come from the same proxied access, so the factory sees one
        // consistent host.
        KernelPluginContextFactory factory = new KernelPluginContextFactory(home, scheduler, access,
                new SharedAsyncHostReadLane(4), log, new RuntimeFailureCollector(),
                KernelRuntime.createFileChooserHistoryService(home, log), access.parameterLifecycle(),
                access.partLifecycle(), access.editorObjectLifecycle(), Locale.ENGLISH);
        // Authority keyed by document identity read from the proxied workspace adapter's
        // snapshots.
        RuntimeExportSettingsAuthority authority = new RuntimeExportSettingsAuthority(
                new HostDocumentExportSettingsIdentitySource(
                        HostSessionSnapshotSource.forSession(access.adapters().projectWorkspace())));
        // Bound before the plugin context is created, so the contribution below reaches this
        // authority.
        factory.bindExportSettingsAuthority(authority);
        // Option whose decision always reuses and whose census function returns null; only its
        // identity matters for the ownership checks.
        ProtectedExportContribution option = new ProtectedExportContribution("protected-export",
                "protected-export.option", (reusable, name, model) -> ExportSettingsDecision.REUSE,
                census -> null);
        // Plugin generation scope; closing it is what should release the option.
        DisposableScope scope = new DisposableScope();
        try {
            factory.create(new PluginDescriptorParser().parse("""
                    {"format": "calnolix.plugin.meta", "schemaVersion": 5, "id": "dev.example.export",
                     "name": "Export", "version": "1.0.0", "entrypoints": ["dev.example.Export"],
                     "calnolixApi": ">=0.1.0 <1.0.0", "authors": [{"name": "Ana"}],
                     "website": "https://example.dev", "resources": [], "category": "import-export",
                     "i18n": {"baseName": "i18n/messages", "locales": []}}
                    """), getClass().getClassLoader(), scope, () -> true)
                    .context().services().require(ExportSettingsContributionRegistry.class)
                    .contribute(option);

            // While the plugin scope is open, a second plugin registering the same option is
            // refused.
            assertThrows(IllegalStateException.class, () -> authority.register("dev.example.other", option));
            // Closing the scope releases the first plugin's claim.
            scope.close();
            // Now the other plugin can register it, and that registration is closed at once.
            authority.register("dev.example.other", option).close();
        } finally {
            // Teardown roughly reverses construction: factory, then session, scheduler and finally
            // the log.
            factory.close();
            session.close();
            scheduler.close();
            log.close();
        }
    }

    @Test
    void aWorkspaceReadQueuedWhenTheLaneClosesCompletesUnavailable() throws Exception {
        // Capacity 4 leaves room for the second read to wait in the queue rather than be refused.
        SharedAsyncHostReadLane lane = new SharedAsyncHostReadLane(4);
        CountDownLatch running = new CountDownLatch(1);
        AtomicInteger hostReads = new AtomicInteger();
        // Host read that counts itself, signals that it started, then blocks until interrupted.
        RuntimeAsyncHostReadService service = new RuntimeAsyncHostReadService(lane, () -> {
            hostReads.incrementAndGet();
            running.countDown();
            try {
                new CountDownLatch(1).await(); // until the lane's close interrupts this read
            } catch (InterruptedException closing) {
                // Restores the interrupt flag before returning a failed result.
                Thread.currentThread().interrupt();
            }
            return ProjectWorkspaceHostReadResult.failed(AsyncHostReadErrorCode.CAPABILITY_UNAVAILABLE);
        });
        // The first read occupies the lane's single worker.
        service.projectWorkspace();
        // Waiting here guarantees that the next read is queued behind a running one, not picked up
        // directly.
        assertTrue(running.await(5, TimeUnit.SECONDS));
        var queued = service.projectWorkspace().toCompletableFuture();
        // Closing interrupts the running read and runs the queued read's drop callback, which
        // completes its future as unavailable.
        lane.close();
        assertEquals(Optional.of(AsyncHostReadErrorCode.CAPABILITY_UNAVAILABLE),
                queued.get(5, TimeUnit.SECONDS).error());
        // Only the first read touched the host; the dropped one never ran its source.
        assertEquals(1, hostReads.get());
    }
}

/*
 * Exercises `HostSession`, which turns a host descriptor into an adapter connection through the
 * connector passed to its constructor. It moves between SAFE_MODE, ACTIVE and CLOSED. A republish
 * releases the old connection, close is final, and a connector that throws leaves every service
 * reporting unavailable. `FakeConnection` counts closes in a shared counter and throws from its
 * editor-model, capture and overlay resolvers, so the session must turn those throws into empty
 * results. The warp-grid test builds a model from dynamic proxies, then drives writes through the
 * plugin facade the session hands out. The write must be refused for a plugin with only read
 * permission, and reach the lifecycle hook when write is granted.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.HostVerificationEvidence;
import dev.calnolix.adapter.RuntimeHostAdapters;
import dev.calnolix.adapter.cubism.ProjectWorkspaceReadSources;
import dev.calnolix.adapter.cubism.lifecycle.EditorObjectHookRegistry;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasAutoLayoutSelection;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasDataModelCapture;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasLayoutProvider;
import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.event.PluginEventOwnerKey;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.cubism.core.CubismCoreRuntime;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.cubism.model.Deformer;
import dev.calnolix.sdk.cubism.model.Deformers;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.model.WarpDeformers;
import dev.calnolix.sdk.cubism.model.WarpGrid;
import dev.calnolix.sdk.hostread.AsyncHostReadErrorCode;
import dev.calnolix.sdk.permission.CubismPermissionException;
import dev.calnolix.sdk.permission.PluginPermission;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.ui.resource.UiIconRef;
import dev.calnolix.ui.appearance.AppearanceHostProvider;
import dev.calnolix.ui.context.NativeObjectContextMenuBridge;
import dev.calnolix.ui.context.NativeParameterPointContextMenuBridge;
import dev.calnolix.ui.contribution.EditorUiContributionProvider;
import dev.calnolix.ui.workspace.WorkspaceHostProvider;
import dev.calnolix.ui.workspace.layout.WorkspaceLayoutCoordinator;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.Icon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostSessionTest {
    /**
     * Selection persistence that never holds a selection and discards saves, so no test depends on
     * a stored auto-layout choice.
     */
    private static final TextureAtlasAutoLayoutSelection.Persistence NO_STORE = new TextureAtlasAutoLayoutSelection.Persistence() {
        @Override
        public Optional<dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection> load() {
            return Optional.empty();
        }

        @Override
        public void save(dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection selection) {
        }
    };

    /**
     * The same slice is passed both as the base evidence and as the editor-model slice; the fake
     * connectors below never look at the descriptor.
     */
    private static HostInstanceDescriptor descriptor() {
        ClassLoader loader = HostSessionTest.class.getClassLoader();
        HostVerificationEvidence.Slice slice = new HostVerificationEvidence.Slice(
                Path.of("record.json"), Path.of("host.jar"), loader);
        return new HostInstanceDescriptor("cubism-1", HostVerificationEvidence.withEditorModel(slice, slice));
    }

    @Test
    void publishConnectsReleasesOnRepublishAndCloseIsFinal() {
        AtomicInteger closed = new AtomicInteger();
        // Each connect builds a new `FakeConnection` sharing the `closed` counter, so the count
        // records how many connections have been released.
        HostSession session = new HostSession(descriptor -> new FakeConnection(closed), NO_STORE);
        // A session that has never published starts in SAFE_MODE rather than ACTIVE.
        assertEquals(HostSession.State.SAFE_MODE, session.state());

        assertEquals(HostSession.State.ACTIVE, session.publish(descriptor()));
        // The version comes straight from `FakeConnection.cubismVersion`, showing that adapter
        // access reads the live connection.
        assertEquals(Optional.of("5.3.04"), session.adapterAccess().cubismEditorVersion());
        assertTrue(session.lastFailure().isEmpty());

        // A second publish releases the first connection before connecting again.
        assertEquals(HostSession.State.ACTIVE, session.publish(descriptor()));
        assertEquals(1, closed.get());

        session.close();
        assertEquals(HostSession.State.CLOSED, session.state());
        // Close releases the second connection as well, so each of the two connections is closed
        // exactly once.
        assertEquals(2, closed.get());
        // Publishing after close neither reconnects nor changes state, and adapter access reports
        // no version because no connection is held.
        assertEquals(HostSession.State.CLOSED, session.publish(descriptor()));
        assertTrue(session.adapterAccess().cubismEditorVersion().isEmpty());
    }

    @Test
    void failedConnectLeavesSafeModeWithUnavailableServices() {
        // The connector throws, so no connection exists and the session must record the failure
        // instead of propagating it.
        HostSession session = new HostSession(descriptor -> {
            throw new IllegalStateException("slice did not verify");
        }, NO_STORE);

        // Publish returns SAFE_MODE rather than throwing, and the cause is kept as
        // `ADAPTER_CONNECT_FAILED` in `lastFailure`.
        assertEquals(HostSession.State.SAFE_MODE, session.publish(descriptor()));
        assertEquals(HostSessionFailure.ADAPTER_CONNECT_FAILED, session.lastFailure().orElseThrow().code());
        RuntimeHostAdapterAccess access = session.adapterAccess();
        assertFalse(access.modelAccess().isAvailable());
        assertTrue(access.editorModelResolver().isEmpty());
        // Even with no connection, the workspace adapter is still returned, and a read through it
        // reports `CAPABILITY_UNAVAILABLE` instead of failing.
        assertEquals(AsyncHostReadErrorCode.CAPABILITY_UNAVAILABLE,
                ProjectWorkspaceReadSources.from(access.adapters().projectWorkspace()).read().error().orElseThrow());
    }

    @Test
    void connectionWithoutEditorModelStaysActiveButReportsNoResolver() {
        // This connection connects successfully but throws from `editorModelResolver` and
        // `boundingBoxOverlayResolver`.
        HostSession session = new HostSession(descriptor -> new FakeConnection(new AtomicInteger()), NO_STORE);

        assertEquals(HostSession.State.ACTIVE, session.publish(descriptor()));
        // The thrown resolver is turned into an empty Optional, and the session stays ACTIVE
        // rather than dropping back to SAFE_MODE.
        assertTrue(session.adapterAccess().editorModelResolver().isEmpty());
        assertFalse(session.adapterAccess().modelAccess().isAvailable());
        // The overlay resolver's throw is absorbed the same way as the editor-model resolver's.
        assertFalse(session.adapterAccess().boundingBoxOverlayResolver().isPresent());
    }

    /** A plugin told of warp grid replacements. */
    public static final class GridHookPlugin implements CalnolixPlugin {
        /**
         * Grids in the order the hook received them; the test expects exactly one entry after a
         * single permitted write.
         */
        final List<WarpGrid> seen = new ArrayList<>();

        @Override public void init(PluginContext context) { }
        @Override public void enable() { }

        /**
         * The registry is expected to call this for each grid replacement, and the test asserts it
         * fires only after the write is stored.
         */
        public void onWarpGridReplaced(WarpDeformer warp, WarpGrid grid) {
            seen.add(grid);
        }
    }

    @Test
    void pluginFacadeWarpGridWriteNeedsModelWriteAndReachesTheLifecycleHook() throws Exception {
        // Holds the warp's current grid so the test can tell whether a write reached the model.
        AtomicReference<WarpGrid> stored = new AtomicReference<>(grid(0f));
        // Answers only `id`, `grid` and `replaceGrid`; any other call throws, which shows the
        // facade used only these members.
        WarpDeformer warp = proxy(WarpDeformer.class, (self, method, arguments) -> switch (method.getName()) {
            case "id" -> new DeformerId("W1");
            case "grid" -> stored.get();
            case "replaceGrid" -> {
                stored.set((WarpGrid) arguments[0]);
                yield null;
            }
            default -> throw new UnsupportedOperationException(method.getName());
        });
        // Returns the same warp for any call, so `find` with any id yields W1.
        WarpDeformers warps = proxy(WarpDeformers.class, (self, method, arguments) -> warp);
        // Throws on every call, so the denied `setTargetDeformer` must be refused by the
        // permission gate before it reaches this deformer.
        Deformer generic = proxy(Deformer.class, (self, method, arguments) -> {
            throw new AssertionError("reached " + method.getName());
        });
        Deformers deformers = proxy(Deformers.class, (self, method, arguments) -> generic);
        // Returns the generic deformer collection for `deformers` and the warp collection for any
        // other call, such as `warpDeformers`.
        CubismModel model = proxy(CubismModel.class, (self, method, arguments) ->
                method.getName().equals("deformers") ? deformers : warps);
        FakeConnection connection = new FakeConnection(new AtomicInteger());
        // Swaps in the proxied model before publish, so the session's model access serves it.
        connection.models = () -> model;
        HostSession session = new HostSession(descriptor -> connection, NO_STORE);
        session.publish(descriptor());
        RuntimeHostAdapterAccess access = session.adapterAccess();
        PluginDescriptor reader = plugin("dev.example.reader", "calnolix.cubism.model.read");
        PluginDescriptor writer = plugin("dev.example.writer", "calnolix.cubism.model.read",
                "calnolix.cubism.model.write");
        GridHookPlugin hooked = new GridHookPlugin();
        // Registers the hook plugin under the writer's id, with a no-op logger, a fresh scope and
        // owner generation 1.
        new EditorObjectHookRegistry(access.editorObjectLifecycle()).register(writer, List.of(hooked),
                proxy(PluginLogger.class, (self, method, arguments) -> null), new DisposableScope(), null,
                new PluginEventOwnerKey(writer.id(), 1));
        List<String> denials = new ArrayList<>();
        WarpGrid moved = grid(1f);

        // The reader has only read permission, so the warp write throws
        // `CubismPermissionException` and records a denial.
        assertThrows(CubismPermissionException.class, () -> facade(access, reader, denials)
                .model().active().warpDeformers().find(new DeformerId("W1")).replaceGrid(moved));
        assertThrows(CubismPermissionException.class, () -> facade(access, reader, denials)
                .model().active().deformers().find(new DeformerId("D1")).setTargetDeformer(Optional.empty()));
        // Each denial is recorded as permission id then operation id, in call order: the warp
        // write first, then the deformer write.
        assertEquals(List.of("calnolix.cubism.model.write cubism.warpDeformer.replaceGrid",
                "calnolix.cubism.model.write cubism.deformer.setTargetDeformer"), denials);
        // The comparison uses a new `grid(0f)` instance, so it relies on `WarpGrid` value equality
        // and shows the refused write left the model untouched.
        assertEquals(grid(0f), stored.get());
        // The writer holds both permissions, so the same write passes the gate and is stored
        // through the proxy.
        facade(access, writer, denials).model().active().warpDeformers().find(new DeformerId("W1"))
                .replaceGrid(moved);
        assertEquals(moved, stored.get());
        // The hook saw exactly the grid that was written, and only once; the refused writes never
        // reached it.
        assertEquals(List.of(moved), hooked.seen);
        session.close();
    }

    /** The facade as the kernel's Cubism services factory asks the session for it. */
    private static CubismFacade facade(RuntimeHostAdapterAccess access, PluginDescriptor plugin,
            List<String> denials) {
        // Each declared permission is wrapped in a proxy that answers every method with the
        // declared id. Denials are appended to the caller's list as "permission operation".
        CubismPermissionGate gate = new CubismPermissionGate(plugin.id(), plugin.permissions().stream()
                .map(declared -> proxy(PluginPermission.class, (self, method, arguments) -> declared.id()))
                .toList(), denial -> denials.add(denial.permissionId() + " " + denial.operationId()),
                Clock.systemUTC());
        // The null argument and the always-true supplier are passed as they are. The test depends
        // only on the gate deciding access.
        return access.cubismFacade(plugin, gate, null, () -> true);
    }

    /**
     * Builds a plugin descriptor by parsing a metadata document, filling in the id and a
     * permissions array with one entry per given id, each with reason "test".
     */
    private static PluginDescriptor plugin(String id, String... permissions) throws Exception {
        return new PluginDescriptorParser().parse("""
                {"format": "calnolix.plugin.meta", "schemaVersion": 5, "id": "%s", "name": "P",
                 "version": "1.0.0", "entrypoints": ["dev.example.P"], "calnolixApi": ">=0.1.0 <1.0.0",
                 "authors": [{"name": "Ana"}], "website": "https://example.dev", "resources": [],
                 "i18n": {"baseName": "i18n/messages", "locales": []}, "category": "modeling",
                 "permissions": [%s]}
                """.formatted(id, Arrays.stream(permissions)
                        .map(permission -> "{\"id\": \"" + permission + "\", \"reason\": \"test\"}")
                        .collect(Collectors.joining(", "))));
    }

    /**
     * A 1x1 warp grid has four control points; `shift` moves only the first point's x, so
     * `grid(0f)` and `grid(1f)` differ in exactly one coordinate.
     */
    private static WarpGrid grid(float shift) {
        return new WarpGrid(1, 1, false, List.of(new Point2(shift, 0), new Point2(1, 0), new Point2(0, 1),
                new Point2(1, 1)));
    }

    /**
     * Creates a JDK dynamic proxy for one interface using that interface's class loader, and casts
     * it back to the interface type.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** A connection with the base adapters and no editor-model slice. */
    private static final class FakeConnection implements HostAdapterConnection {
        private final AtomicInteger closed;
        /**
         * Starts unavailable, so the session tests see no model access; the warp-grid test
         * replaces it with the proxied model before publish.
         */
        private CubismModelAccess models = CubismModelAccess.unavailable();

        private FakeConnection(AtomicInteger closed) {
            this.closed = closed;
        }

        /**
         * Every base adapter reports unavailable, which is what the workspace read assertion in
         * the failed-connect test relies on when a session does connect.
         */
        @Override public RuntimeHostAdapters adapters() { return RuntimeHostAdapters.unavailable(); }
        @Override public CubismModelAccess modelAccess() { return models; }
        @Override public CubismCoreRuntime coreRuntimeInfo() { return CubismCoreRuntime.unavailable(); }
        @Override public AppearanceHostProvider appearanceProvider() {
            return new AppearanceHostProvider() {
                @Override public boolean isAvailable() { return false; }
                @Override public void refresh() { }
            };
        }
        @Override public EditorCommandService editorCommands() { return EditorCommandService.unavailable(); }
        /**
         * Throws to act as a connection without the editor-model slice; the session must absorb it
         * rather than fail.
         */
        @Override public VerifiedMemberResolver editorModelResolver() {
            throw new IllegalStateException("no editor model");
        }
        @Override public List<EditorUiContributionProvider> editorUiProviders(long generation) { return List.of(); }
        @Override public Optional<TextureAtlasLayoutProvider> textureAtlasLayoutProvider() { return Optional.empty(); }
        @Override public WorkspaceHostProvider workspaceProvider() { return null; }
        @Override public WorkspaceLayoutCoordinator workspaceLayoutCoordinator() { return null; }
        @Override public NativeObjectContextMenuBridge.Handler objectContextMenuHandler(long generation) { return null; }
        @Override public NativeParameterPointContextMenuBridge.Handler parameterPointMenuHandler(long generation) {
            return null;
        }
        @Override public Optional<Icon> resolveUiIcon(UiIconRef icon, boolean disabled, int scale) {
            return Optional.empty();
        }
        @Override public void refreshPresentation() { }
        @Override public TextureAtlasDataModelCapture textureAtlasDataModelCapture() {
            throw new IllegalStateException("no capture");
        }
        @Override public VerifiedMemberResolver boundingBoxOverlayResolver() {
            throw new IllegalStateException("no overlay");
        }
        @Override public String cubismVersion() { return "5.3.04"; }
        /**
         * Counts releases in the shared counter that the publish test uses to check republish and
         * close.
         */
        @Override public void close() { closed.incrementAndGet(); }
    }
}

package dev.calnolix.adapter.host;

import dev.calnolix.adapter.HostVerificationEvidence;
import dev.calnolix.adapter.RuntimeHostAdapters;
import dev.calnolix.adapter.cubism.ProjectWorkspaceReadSources;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasAutoLayoutSelection;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasDataModelCapture;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasLayoutProvider;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.cubism.core.CubismCoreRuntime;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.hostread.AsyncHostReadErrorCode;
import dev.calnolix.sdk.ui.resource.UiIconRef;
import dev.calnolix.ui.appearance.AppearanceHostProvider;
import dev.calnolix.ui.context.NativeObjectContextMenuBridge;
import dev.calnolix.ui.context.NativeParameterPointContextMenuBridge;
import dev.calnolix.ui.contribution.EditorUiContributionProvider;
import dev.calnolix.ui.workspace.WorkspaceHostProvider;
import dev.calnolix.ui.workspace.layout.WorkspaceLayoutCoordinator;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostSessionTest {
    private static final TextureAtlasAutoLayoutSelection.Persistence NO_STORE = new TextureAtlasAutoLayoutSelection.Persistence() {
        @Override
        public Optional<dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection> load() {
            return Optional.empty();
        }

        @Override
        public void save(dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection selection) {
        }
    };

    private static HostInstanceDescriptor descriptor() {
        ClassLoader loader = HostSessionTest.class.getClassLoader();
        HostVerificationEvidence.Slice slice = new HostVerificationEvidence.Slice(
                Path.of("record.json"), Path.of("host.jar"), loader);
        return new HostInstanceDescriptor("cubism-1", HostVerificationEvidence.withEditorModel(slice, slice));
    }

    @Test
    void publishConnectsReleasesOnRepublishAndCloseIsFinal() {
        AtomicInteger closed = new AtomicInteger();
        HostSession session = new HostSession(descriptor -> new FakeConnection(closed), NO_STORE);
        assertEquals(HostSession.State.SAFE_MODE, session.state());

        assertEquals(HostSession.State.ACTIVE, session.publish(descriptor()));
        assertEquals(Optional.of("5.3.04"), session.adapterAccess().cubismEditorVersion());
        assertTrue(session.lastFailure().isEmpty());

        // A second publish releases the first connection before connecting again.
        assertEquals(HostSession.State.ACTIVE, session.publish(descriptor()));
        assertEquals(1, closed.get());

        session.close();
        assertEquals(HostSession.State.CLOSED, session.state());
        assertEquals(2, closed.get());
        assertEquals(HostSession.State.CLOSED, session.publish(descriptor()));
        assertTrue(session.adapterAccess().cubismEditorVersion().isEmpty());
    }

    @Test
    void failedConnectLeavesSafeModeWithUnavailableServices() {
        HostSession session = new HostSession(descriptor -> {
            throw new IllegalStateException("slice did not verify");
        }, NO_STORE);

        assertEquals(HostSession.State.SAFE_MODE, session.publish(descriptor()));
        assertEquals(HostSessionFailure.ADAPTER_CONNECT_FAILED, session.lastFailure().orElseThrow().code());
        RuntimeHostAdapterAccess access = session.adapterAccess();
        assertFalse(access.modelAccess().isAvailable());
        assertTrue(access.editorModelResolver().isEmpty());
        assertEquals(AsyncHostReadErrorCode.CAPABILITY_UNAVAILABLE,
                ProjectWorkspaceReadSources.from(access.adapters().projectWorkspace()).read().error().orElseThrow());
    }

    @Test
    void connectionWithoutEditorModelStaysActiveButReportsNoResolver() {
        HostSession session = new HostSession(descriptor -> new FakeConnection(new AtomicInteger()), NO_STORE);

        assertEquals(HostSession.State.ACTIVE, session.publish(descriptor()));
        assertTrue(session.adapterAccess().editorModelResolver().isEmpty());
        assertFalse(session.adapterAccess().modelAccess().isAvailable());
        assertFalse(session.adapterAccess().boundingBoxOverlayResolver().isPresent());
    }

    /** A connection with the base adapters and no editor-model slice. */
    private static final class FakeConnection implements HostAdapterConnection {
        private final AtomicInteger closed;

        private FakeConnection(AtomicInteger closed) {
            this.closed = closed;
        }

        @Override public RuntimeHostAdapters adapters() { return RuntimeHostAdapters.unavailable(); }
        @Override public CubismModelAccess modelAccess() { return CubismModelAccess.unavailable(); }
        @Override public CubismCoreRuntime coreRuntimeInfo() { return CubismCoreRuntime.unavailable(); }
        @Override public AppearanceHostProvider appearanceProvider() {
            return new AppearanceHostProvider() {
                @Override public boolean isAvailable() { return false; }
                @Override public void refresh() { }
            };
        }
        @Override public EditorCommandService editorCommands() { return EditorCommandService.unavailable(); }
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
        @Override public void close() { closed.incrementAndGet(); }
    }
}

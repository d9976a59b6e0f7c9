/*
 * Checks the kernel's host session against the Swing editor UI that the com.live2d classes build:
 * the dock-tab popups, the status bar and the top menu. connect() skips the test when no display
 * is set, probes the jar against seven slice records and publishes the resulting evidence in a new
 * session, which must report ACTIVE. Each test opens its own session and closes it at the end.
 */
package dev.calnolix.kernel;

import com.live2d.cubism.CEAppCtrl;
import com.live2d.cubism.view.dock.CDockTabPopup;
import com.live2d.cubism.view.dock.CPalette;
import com.live2d.cubism.view.dock.CPaletteId;
import com.live2d.cubism.view.status.CStatusLabel;
import dev.calnolix.adapter.HostVerificationEvidence;
import dev.calnolix.adapter.cubism.StatusToolbarAdapter;
import dev.calnolix.adapter.host.HostInstanceDescriptor;
import dev.calnolix.adapter.host.HostSession;
import dev.calnolix.config.ConfigTextureAtlasSelectionStore;
import dev.calnolix.mapping.verification.CompatibilityResolution;
import dev.calnolix.mapping.verification.HostCompatibilityProbe;
import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.menu.MenuRegistry.MenuContribution;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry.ContextMenuContribution;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry.Location;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry.ObjectKind;
import dev.calnolix.ui.action.PluginActionRegistry;
import dev.calnolix.ui.context.RuntimeContextMenuRegistry;
import dev.calnolix.ui.host.EditorUiFamily;
import dev.calnolix.ui.menu.RuntimeMenuRegistry;
import dev.calnolix.ui.panel.NativeComponentTree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The stand-in's editor UI slices, probed with its records and connected by a host session. */
class StandInEditorUiIT {
    private static final Path ROOT = Path.of("..", "..").toAbsolutePath().normalize();
    private static final Path JAR = ROOT.resolve("stubs/cubism-host/target/cubism-host.jar");
    private static final List<String> SLICES =
            List.of("project-workspace", "editor-model", "ui-embedded-panel", "workspace-control", "ui-status-bar",
                    "ui-main-toolbar", "ui-top-menu");
    @TempDir
    static Path home;

    private static HostSession connect() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "the stand-in needs a display (xvfb-run)");
        Map<String, Path> records = new HashMap<>();
        SLICES.forEach(name -> records.put(name, ROOT.resolve("stubs/cubism-host/records/cubism-5.3.04-" + name + ".json")));
        CompatibilityResolution resolution = HostCompatibilityProbe.probe(JAR, null, records);
        Function<String, HostVerificationEvidence.Slice> slice = name -> KernelHostAdmission.editorSlice(
                records.get(name), JAR, StandInEditorUiIT.class.getClassLoader(), resolution, name);
        HostVerificationEvidence evidence = HostVerificationEvidence
                .withEditorModel(slice.apply("project-workspace"), slice.apply("editor-model"))
                .addingEmbeddedPanel(slice.apply("ui-embedded-panel"))
                .addingWorkspaceControl(slice.apply("workspace-control"))
                .addingStatusBar(slice.apply("ui-status-bar")).addingMainToolbar(slice.apply("ui-main-toolbar"))
                .addingTopMenu(slice.apply("ui-top-menu"));
        HostSession session = new HostSession(new ConfigTextureAtlasSelectionStore(home, message -> { }));
        assertEquals(HostSession.State.ACTIVE, session.publish(new HostInstanceDescriptor("cubism-it", evidence)));
        return session;
    }

    /** Opens a dock-tab popup of the palette as Swing opens one, and returns it with its items. */
    private static List<Component> openTabPopup(String paletteId) throws Exception {
        List<Component> items = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            CDockTabPopup popup = new CDockTabPopup(new CPalette(new CPaletteId(paletteId), paletteId, new JLabel()));
            popup.setInvoker(new JLabel());
            MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[]{popup});
            items.addAll(Arrays.asList(popup.getComponents()));
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
        return items;
    }

    private static List<String> labels(List<Component> items) {
        return items.stream().map(item -> ((JMenuItem) item).getText()).toList();
    }

    @Test
    void aTabPopupShowsTheEntriesOfItsListAndAnEntryRunsThePluginAction() throws Exception {
        HostSession session = connect();
        List<ActionRegistry.ActionContext> ran = new ArrayList<>();
        PluginActionRegistry actions = new PluginActionRegistry();
        actions.register("sync", ActionRegistry.Action.of("sync", "Sync", ran::add));
        session.adapterAccess().editorUiActionRouter().register("p", actions);
        RuntimeContextMenuRegistry menus = new RuntimeContextMenuRegistry("p");
        menus.bind(session.adapterAccess().editorUiContributions());
        menus.contribute(new ContextMenuContribution("later", "sync", "Later", null, Location.PARAMETER_TAB,
                Set.of(ObjectKind.PARAMETER), 20));
        menus.contribute(new ContextMenuContribution("sync", "sync", "Sync", null, Location.PARAMETER_TAB,
                Set.of(ObjectKind.PARAMETER), 10));
        menus.contribute(new ContextMenuContribution("mesh", "sync", "Mesh", null, Location.PART_TAB,
                Set.of(ObjectKind.ART_MESH), 10));

        List<Component> parameterTab = openTabPopup("parameter");
        assertEquals(List.of("parameter", "Sync", "Later"), labels(parameterTab));
        assertEquals(List.of("parts", "Mesh"), labels(openTabPopup("parts")));
        SwingUtilities.invokeAndWait(() -> ((JMenuItem) parameterTab.get(1)).doClick(0));
        assertEquals(1, ran.size());
        assertEquals(List.of(), ran.get(0).contextMenuSelection().orElseThrow().items());

        session.close();
        assertEquals(List.of("parameter"), labels(openTabPopup("parameter")));
    }

    @Test
    void theMainWindowServesTheWorkspaceTheStatusBarAndThePaletteToolbar() throws Exception {
        HostSession session = connect();
        assertFalse(session.adapterAccess().workspaceCoordinator().isAvailable());
        CEAppCtrl.main(new String[0]);
        // CEAppCtrl.main builds the frame through invokeLater, so this empty invokeAndWait waits
        // for that task to run; only after it does getMainFrame return the frame rather than null.
        SwingUtilities.invokeAndWait(() -> { });
        try {
            assertTrue(session.adapterAccess().workspaceCoordinator().isAvailable());
            assertTrue(session.adapterAccess().editorUiContributions().isAvailable(EditorUiFamily.PALETTE_TOOLBAR));
            assertTrue(session.adapterAccess().editorUiContributions().isAvailable(EditorUiFamily.PALETTE_FILTER));

            // A newer notice of the same id takes over the label; closing the older one leaves it.
            StatusToolbarAdapter bar = session.adapterAccess().adapters().statusToolbar();
            assertTrue(bar.available());
            Registration first = bar.show("p", new StatusNotification("t", "INFO", "one",
                    StatusNotification.Presentation.COMPACT_METRIC));
            Registration second = bar.show("p", new StatusNotification("t", "INFO", "two",
                    StatusNotification.Presentation.COMPACT_METRIC));
            first.close();
            assertEquals(List.of("two"), statusLabels());
            second.close();
            assertEquals(List.of(), statusLabels());
        } finally {
            SwingUtilities.invokeAndWait(() -> CEAppCtrl.getInstance().getMainFrame().dispose());
            session.close();
        }
    }

    @Test
    void aMenuListsItsEntriesAndSubmenusLowestOrderFirst() throws Exception {
        HostSession session = connect();
        CEAppCtrl.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> { });
        try {
            RuntimeMenuRegistry menus = new RuntimeMenuRegistry("p");
            menus.bind(session.adapterAccess().editorUiContributions());
            menus.contribute(MenuContribution.of("Calnolix/Settings", "a", 200));
            menus.contribute(MenuContribution.of("Calnolix/Plugins/Import", "a", 150));
            menus.contribute(MenuContribution.of("Calnolix/Market", "a", 10));
            List<String> labels = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                // Index 1 because the frame's own menu bar already holds the File menu at index 0,
                // so the first contributed top-level menu comes after it.
                JMenu calnolix = (JMenu) CEAppCtrl.getInstance().getMainFrame().getJMenuBar().getComponent(1);
                Arrays.stream(calnolix.getMenuComponents()).forEach(item -> labels.add(((JMenuItem) item).getText()));
            });
            assertEquals(List.of("Market", "Plugins", "Settings"), labels);
        } finally {
            SwingUtilities.invokeAndWait(() -> CEAppCtrl.getInstance().getMainFrame().dispose());
            session.close();
        }
    }

    private static List<String> statusLabels() throws Exception {
        // Flushes queued event-thread work first, so labels that show or close has added or
        // removed are in the tree before it is read.
        SwingUtilities.invokeAndWait(() -> { });
        return NativeComponentTree.flatten(CEAppCtrl.getInstance().getMainFrame().getContentPane()).stream()
                .filter(component -> component instanceof CStatusLabel && "p:t".equals(component.getName()))
                .map(component -> ((CStatusLabel) component).getText()).toList();
    }
}

package dev.calnolix.adapter.host;

import com.live2d.cubism.CEAppCtrl;
import com.live2d.cubism.view.status.CStatusLabel;
import dev.calnolix.adapter.HostVerificationEvidence;
import dev.calnolix.adapter.cubism.StatusToolbarAdapter;
import dev.calnolix.config.ConfigTextureAtlasSelectionStore;
import dev.calnolix.mapping.verification.CompatibilityResolution;
import dev.calnolix.mapping.verification.HostCompatibilityProbe;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.ui.host.EditorUiFamily;
import dev.calnolix.ui.panel.NativeComponentTree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.SwingUtilities;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The editor UI slices of the stand-in's records, joined by a host session as the kernel publishes it. */
class StandInEditorUiIT {
    private static final Path ROOT = Path.of("..", "..").toAbsolutePath().normalize();
    private static final List<String> SLICES = List.of("project-workspace", "editor-model", "ui-status-bar",
            "ui-main-toolbar");
    @TempDir
    static Path home;
    private static HostSession session;

    @BeforeAll
    static void publish() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "the stand-in needs a display (xvfb-run)");
        CEAppCtrl.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> { });
        Path jar = ROOT.resolve("stubs/cubism-host/target/cubism-host.jar");
        Map<String, Path> records = SLICES.stream().collect(Collectors.toMap(slice -> slice,
                slice -> ROOT.resolve("stubs/cubism-host/records/cubism-5.3.04-" + slice + ".json")));
        CompatibilityResolution resolution = HostCompatibilityProbe.probe(jar, null, records);
        ClassLoader loader = StandInEditorUiIT.class.getClassLoader();
        HostVerificationEvidence.Slice[] slices = SLICES.stream()
                .map(slice -> new HostVerificationEvidence.Slice(records.get(slice), jar, loader,
                        resolution.slice(slice).contract()))
                .toArray(HostVerificationEvidence.Slice[]::new);
        session = new HostSession(new ConfigTextureAtlasSelectionStore(home, message -> { }));
        assertEquals(HostSession.State.ACTIVE, session.publish(new HostInstanceDescriptor("cubism-it",
                HostVerificationEvidence.withEditorModel(slices[0], slices[1]).addingStatusBar(slices[2])
                        .addingMainToolbar(slices[3]))));
    }

    @AfterAll
    static void close() {
        if (session != null) {
            session.close();
            CEAppCtrl.getInstance().getMainFrame().dispose();
        }
    }

    @Test
    void aNewerNoticeOfTheSameIdTakesOverTheLabelAndClosingTheOlderOneLeavesIt() throws Exception {
        StatusToolbarAdapter bar = session.adapterAccess().adapters().statusToolbar();
        assertTrue(bar.available());
        Registration first = bar.show("p", new StatusNotification("t", "INFO", "one",
                StatusNotification.Presentation.COMPACT_METRIC));
        Registration second = bar.show("p", new StatusNotification("t", "INFO", "two",
                StatusNotification.Presentation.COMPACT_METRIC));
        first.close();
        assertEquals(List.of("two"), labels());
        second.close();
        assertEquals(List.of(), labels());
    }

    @Test
    void theMainToolbarSliceAdmitsThePaletteToolbarAndFilter() {
        assertTrue(session.adapterAccess().editorUiContributions().isAvailable(EditorUiFamily.PALETTE_TOOLBAR));
        assertTrue(session.adapterAccess().editorUiContributions().isAvailable(EditorUiFamily.PALETTE_FILTER));
    }

    private static List<String> labels() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        return NativeComponentTree.flatten(CEAppCtrl.getInstance().getMainFrame().getContentPane()).stream()
                .filter(component -> component instanceof CStatusLabel && "p:t".equals(component.getName()))
                .map(component -> ((CStatusLabel) component).getText()).toList();
    }
}

/*
 * Tests how `AutoMeshGuardHandler` decides, for one resolved ArtMesh in modeling mode, whether to
 * leave auto mesh to the host or run a plugin algorithm. Returning false hands the work back to
 * the host. Returning true means the handler dealt with it, by writing a result or by refusing
 * with a warning. The catalog, compute function, lane executor, undo-group flag and editable
 * writer are mutable fields read through lambdas, so each test swaps one of them after setup, and
 * `route` then builds a fresh dispatch over the current values. Writes and notices collect in
 * lists for the assertions, and the last test checks that the catalog keeps a selection across a
 * plugin reload.
 */
package dev.calnolix.automesh;

import dev.calnolix.automesh.host.AutoMeshFunnel;
import dev.calnolix.automesh.host.AutoMeshGuardHandler;
import dev.calnolix.automesh.host.AutoMeshMessages;
import dev.calnolix.automesh.host.AutoMeshNotice;
import dev.calnolix.automesh.host.AutoMeshResolvedTarget;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshCompute;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshComputeException;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshResult;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.plugin.Registration;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The guard's routing: native stays with the host, a plugin algorithm computes and writes, refusals warn. */
class AutoMeshRoutingTest {
    private static final ArtMeshGeometry EMPTY = new ArtMeshGeometry(List.of(), List.of(), List.of());

    /**
     * One catalog per test instance, since JUnit creates a new instance for each test method; the
     * selection state delegates all its lookups here.
     */
    private final AutoMeshAlgorithmCatalog catalog = new AutoMeshAlgorithmCatalog();
    private final AutoMeshSelectionState selection = new AutoMeshSelectionState(new AutoMeshSessionAlgorithms() {
        @Override
        public Optional<String> selectedAlgorithmId() {
            return catalog.selectedAlgorithmId();
        }

        @Override
        public Optional<AutoMeshAlgorithm> find(String algorithmId) {
            return catalog.find(algorithmId);
        }

        @Override
        public void select(String algorithmId) {
            catalog.select(algorithmId);
        }
    });
    private final List<AutoMeshNotice> notices = new ArrayList<>();
    private final List<AutoMeshWrite<AutoMeshResolvedTarget>> writes = new ArrayList<>();
    /**
     * Succeeds with the empty geometry by default; tests replace this field to produce a rejection
     * or a thrown failure.
     */
    private AutoMeshCompute compute = (request, token) -> new AutoMeshResult.Success(EMPTY, "");
    private boolean undoGroupOpen;
    /**
     * Runs commands inline so compute and write finish before `route` returns; one test swaps in
     * an executor that throws.
     */
    private Executor lane = Runnable::run;
    /**
     * Records each write and reports every target's drawable id as edited, which the handler turns
     * into the "applied to 1 ArtMesh(s)" notice.
     */
    private AutoMeshEditableWrite<AutoMeshResolvedTarget> editable = write -> {
        writes.add(write);
        return write.targets().stream().map(target -> target.drawable().id()).toList();
    };

    AutoMeshRoutingTest() {
        // The registered compute forwards to the `compute` field at call time, so tests can change
        // behaviour after registration; plugin id "plugin.grid", generation 1.
        catalog.register(algorithm("grid", (request, token) -> compute.compute(request, token)), "plugin.grid", 1,
                () -> true);
    }

    private Boolean route(List<ParameterId> bindings) {
        // Builds the dispatch on every call; the executor and writer lambdas read `lane` and
        // `editable` when run, so changes made between calls take effect.
        AutoMeshDispatch<AutoMeshResolvedTarget> dispatch = new AutoMeshDispatch<>(new AutoMeshRequestBuilder(),
                new AutoMeshExecutor(command -> lane.execute(command)), write -> editable.write(write),
                () -> undoGroupOpen, Runnable::run);
        // Wraps a single drawable named ArtMesh1 with the given parameter bindings; the two `new
        // Object()` values and the null are opaque to this test.
        AutoMeshResolvedTarget target = new AutoMeshResolvedTarget(AutoMeshFunnel.MODELING_MODE,
                drawable("ArtMesh1", bindings), new Object(), new Object(), null);
        // The target resolver always yields that single target, notices go to the list, and the
        // second message sink is ignored.
        AutoMeshGuardHandler handler = new AutoMeshGuardHandler(selection,
                (funnel, arguments) -> Optional.of(List.of(target)), dispatch, notices::add, message -> { },
                AutoMeshMessages.forLocale(Locale.ENGLISH));
        return handler.handle(AutoMeshFunnel.MODELING_MODE, new Object[0]);
    }

    @Test
    void nativeSelectionLeavesTheHostsAutoMeshRunning() {
        // With nothing selected, the handler defers to the host just as it does for the explicit
        // native selection below.
        assertFalse(route(List.of()));
        selection.selectAlgorithm(AutoMeshAlgorithm.NATIVE_ALGORITHM_ID);
        assertFalse(route(List.of()));
        assertTrue(writes.isEmpty());
    }

    @Test
    void pluginAlgorithmComputesAndWritesOneUndoableStep() {
        // Selects the plugin algorithm by id, so the handler must compute and write instead of
        // deferring.
        selection.selectAlgorithm("grid");
        assertTrue(route(List.of()));
        assertEquals(1, writes.size());
        // The undo label is "Auto Mesh: " followed by the algorithm's display name "Grid".
        assertEquals("Auto Mesh: Grid", writes.get(0).undoLabel());
        assertEquals(EMPTY, writes.get(0).layouts().get(0).geometry());
        // A single success for one edited ArtMesh gives one INFO notice and no warnings.
        assertEquals(List.of(new AutoMeshNotice(AutoMeshNotice.Severity.INFO, "Auto Mesh applied to 1 ArtMesh(s).")),
                notices);
    }

    @Test
    void refusalsSkipTheHostPathAndWarnWithoutWriting() {
        selection.selectAlgorithm("grid");
        // An undo group already open is a refusal: the handler still returns true so the host does
        // not run, but nothing is written.
        undoGroupOpen = true;
        assertTrue(route(List.of()));
        undoGroupOpen = false;
        // Parameter bindings mean several keyforms, which this algorithm does not support.
        assertTrue(route(List.of(new ParameterId("ParamAngleX"))));
        // An executor that throws on submission is another refusal that must become a warning, not
        // an escaping exception.
        lane = command -> {
            throw new IllegalStateException("lane closed");
        };
        assertTrue(route(List.of()));
        assertTrue(writes.isEmpty());
        // Each of the three refusals produced one warning, and none of them reached the writer.
        assertEquals(3, notices.stream().filter(n -> n.severity() == AutoMeshNotice.Severity.WARNING).count());
    }

    @Test
    void computeAndWriteOutcomesBecomeNotices() {
        selection.selectAlgorithm("grid");
        // A `Rejected` result turns its message into a WARNING with the "was rejected" prefix.
        compute = (request, token) -> new AutoMeshResult.Rejected("too-small", "The mesh is too small.");
        route(List.of());
        compute = (request, token) -> new AutoMeshResult.Success(EMPTY, "");
        // A write refusal thrown by the writer is reported the same way as a compute rejection,
        // with the same prefix.
        editable = write -> {
            throw new AutoMeshWriteRefusal("no-edit-mode", "Not in an edit mode.");
        };
        route(List.of());
        // A thrown compute exception is reported as an ERROR with the "failed" prefix, unlike the
        // two rejections.
        compute = (request, token) -> {
            throw new AutoMeshComputeException("solver diverged");
        };
        route(List.of());
        assertEquals(List.of(
                new AutoMeshNotice(AutoMeshNotice.Severity.WARNING, "Auto Mesh was rejected: The mesh is too small."),
                new AutoMeshNotice(AutoMeshNotice.Severity.WARNING, "Auto Mesh was rejected: Not in an edit mode."),
                new AutoMeshNotice(AutoMeshNotice.Severity.ERROR, "Auto Mesh failed: solver diverged")), notices);
    }

    @Test
    void catalogKeepsTheSelectionAcrossAPluginReload() {
        catalog.select("grid");
        // Revoking generation 1 of the plugin removes the algorithm, leaves only the native entry,
        // and makes the selected id read as empty.
        catalog.revokeAll("plugin.grid", 1);
        assertEquals(Optional.empty(), catalog.selectedAlgorithmId());
        assertEquals(List.of(AutoMeshAlgorithmCatalog.NATIVE), catalog.algorithms());
        // Registering the same algorithm id again, under generation 2, brings the earlier
        // selection back, so the choice survives a reload.
        Registration reloaded = catalog.register(algorithm("grid", compute), "plugin.grid", 2, () -> true);
        assertEquals(Optional.of("grid"), catalog.selectedAlgorithmId());
        // Closing the returned registration removes the algorithm from lookup.
        reloaded.close();
        assertEquals(Optional.empty(), catalog.find("grid"));
    }

    private static AutoMeshAlgorithm algorithm(String id, AutoMeshCompute compute) {
        // Display name "Grid" is what feeds the undo label; the other fields are left empty or
        // false.
        return new AutoMeshAlgorithm(id, "Grid", "", List.of(), List.of(), false, compute);
    }

    private static Drawable drawable(String id, List<ParameterId> bindings) {
        // Answers only id, geometry, texture pixels and parameter bindings; any other method
        // throws, so a test fails if routing reads more of the drawable than that.
        return (Drawable) Proxy.newProxyInstance(Drawable.class.getClassLoader(), new Class<?>[] {Drawable.class},
                (proxy, method, arguments) -> switch (method.getName()) {
                    case "id" -> new ArtMeshId(id);
                    case "geometry" -> EMPTY;
                    case "texturePixels" -> Optional.empty();
                    case "getParameterBindings" -> bindings;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}

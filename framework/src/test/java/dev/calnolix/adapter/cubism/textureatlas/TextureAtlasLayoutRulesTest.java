/*
 * Checks the rules a texture atlas layout must meet before it is applied, and the order in which
 * `RuntimeTextureAtlasLayoutService.apply` refuses a request. One shared authoring state has two
 * 10x10 items and a one-page plan holding both. The static `validate` is given broken variants of
 * that plan. The same service is then run behind a coordinator whose provider always agrees to
 * apply. Refusals must therefore come from the permission gate, a running native invocation, or a
 * revision mismatch. An auto-layout dispatcher is wired to that service to show that it only takes
 * over once a plugin algorithm is selected.
 */
package dev.calnolix.adapter.cubism.textureatlas;

import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithm;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutApplyStatus;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutFailureCode;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPlacement;
import dev.calnolix.sdk.permission.PluginPermission;
import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextureAtlasLayoutRulesTest {
    /**
     * Baseline state with revision value 1 and a valid plan: t1 at (0,0) and t2 at (10,0), both
     * inside the 100x100 page. Every case below is a copy of it with one thing changed.
     */
    private static final TextureAtlasAuthoringState STATE = new TextureAtlasAuthoringState("d", "m", "a", 1,
            new TextureAtlasLayoutConstraints(100, 100, 0, 0, 1, false, false),
            List.of(new TextureAtlasLayoutItem("t1", 10, 10), new TextureAtlasLayoutItem("t2", 10, 10)),
            plan(new TextureAtlasPlacement("t1", 0, 0, 0, 10, 10, false),
                    new TextureAtlasPlacement("t2", 0, 10, 0, 10, 10, false)));

    /**
     * Wraps placements in a 100x100 plan with 1 in the slot that the rejected case at the end of
     * the first test changes to 2.
     */
    private static TextureAtlasLayoutPlan plan(TextureAtlasPlacement... placements) {
        return new TextureAtlasLayoutPlan(100, 100, 1, List.of(placements));
    }

    @Test
    void planMustPlaceEveryTextureOnceInsideItsPage() {
        // The baseline plan must come back with no failure, so each rejection below is caused only
        // by its single change.
        assertTrue(RuntimeTextureAtlasLayoutService.validate(STATE, STATE.currentPlan()).isEmpty());
        // t2 is missing, so not every item is placed.
        assertTrue(RuntimeTextureAtlasLayoutService.validate(STATE, plan(
                new TextureAtlasPlacement("t1", 0, 0, 0, 10, 10, false))).isPresent());
        // t1 appears twice and t2 never does; duplicates count as a failure even when both copies
        // lie inside the page.
        assertTrue(RuntimeTextureAtlasLayoutService.validate(STATE, plan(
                new TextureAtlasPlacement("t1", 0, 0, 0, 10, 10, false),
                new TextureAtlasPlacement("t1", 0, 20, 0, 10, 10, false))).isPresent());
        // t1 starts at x=95 and is 10 wide, so it reaches 105 on a 100-wide page.
        assertTrue(RuntimeTextureAtlasLayoutService.validate(STATE, plan(
                new TextureAtlasPlacement("t1", 0, 95, 0, 10, 10, false),
                new TextureAtlasPlacement("t2", 0, 0, 0, 10, 10, false))).isPresent());
        // The placements are valid, but the plan declares 2 where the constraints and current plan
        // use 1, and validation still rejects it.
        assertTrue(RuntimeTextureAtlasLayoutService.validate(STATE,
                new TextureAtlasLayoutPlan(100, 100, 2, STATE.currentPlan().placements())).isPresent());
    }

    @Test
    void applyChecksPermissionThenStalenessAndDispatcherFallsBackToNative() {
        // The provider reads the state through the `AtomicReference`, so the test can bump the
        // revision later without reconnecting.
        TextureAtlasLayoutCoordinator layouts = new TextureAtlasLayoutCoordinator();
        AtomicReference<TextureAtlasAuthoringState> current = new AtomicReference<>(STATE);
        layouts.connect(new TextureAtlasLayoutProvider() {
            @Override
            public Optional<TextureAtlasAuthoringState> current() {
                return Optional.of(current.get());
            }

            @Override
            public ApplyOutcome apply(TextureAtlasAuthoringState expectedBefore, TextureAtlasLayoutPlan plan) {
                return ApplyOutcome.APPLIED;
            }
        });
        TextureAtlasNativeInvocationCoordinator nativeRuns = new TextureAtlasNativeInvocationCoordinator();
        // Only the read permission is granted, so apply must stop at the permission check even
        // though the plan is valid and current.
        RuntimeTextureAtlasLayoutService readOnly = new RuntimeTextureAtlasLayoutService(layouts,
                gate("calnolix.cubism.model.read"), nativeRuns);
        assertEquals(TextureAtlasLayoutFailureCode.PERMISSION_DENIED,
                readOnly.apply(STATE, STATE.currentPlan()).failureCode().orElseThrow());

        RuntimeTextureAtlasLayoutService service = new RuntimeTextureAtlasLayoutService(layouts,
                gate("calnolix.cubism.model.read", "calnolix.cubism.model.write"), nativeRuns);
        assertEquals(TextureAtlasLayoutApplyStatus.APPLIED,
                service.apply(STATE, STATE.currentPlan()).status().orElseThrow());
        // The same call that just succeeded is refused while a native invocation is in progress,
        // which shows the service checks `nativeRuns` before it reaches the provider.
        assertEquals(TextureAtlasLayoutFailureCode.PROVIDER_REJECTED, nativeRuns.during(
                () -> service.apply(STATE, STATE.currentPlan())).failureCode().orElseThrow());

        RuntimeTextureAtlasLayoutAlgorithmRegistry algorithms = new RuntimeTextureAtlasLayoutAlgorithmRegistry();
        TextureAtlasAutoLayoutSelection selection = new TextureAtlasAutoLayoutSelection(new MemoryStore());
        algorithms.bindSelection(selection);
        TextureAtlasAutoLayoutDispatcher dispatcher =
                new TextureAtlasAutoLayoutDispatcher(algorithms, selection, service);
        // With no algorithm registered or selected, the callback returns false, leaving the host's
        // native layout to run.
        assertFalse(dispatcher.callback().getAsBoolean());
        // The shelf algorithm ignores its inputs and returns the baseline plan, so the dispatched
        // apply passes validation and the provider.
        algorithms.register(new TextureAtlasLayoutAlgorithm("shelf", "Shelf", false, false,
                (items, constraints) -> STATE.currentPlan()));
        algorithms.select(new TextureAtlasLayoutSelection("shelf", false));
        assertTrue(dispatcher.callback().getAsBoolean());

        // The provider now reports revision 2 while the caller still passes `STATE` with revision
        // 1 as the expected before-state, so the apply is reported stale.
        current.set(new TextureAtlasAuthoringState("d", "m", "a", 2, STATE.constraints(), STATE.items(),
                STATE.currentPlan()));
        assertEquals(TextureAtlasLayoutFailureCode.TARGET_STALE,
                service.apply(STATE, STATE.currentPlan()).failureCode().orElseThrow());
    }

    /**
     * Builds a gate that grants exactly the given permission ids; the denial listener discards
     * every denial because this test only looks at failure codes.
     */
    private static CubismPermissionGate gate(String... granted) {
        List<PluginPermission> permissions = java.util.Arrays.stream(granted).map(id -> (PluginPermission) new PluginPermission() {
            @Override public String id() { return id; }
            @Override public String scope() { return "test"; }
            @Override public String reason() { return "test"; }
        }).toList();
        return new CubismPermissionGate("plugin", permissions, denial -> { }, Clock.systemUTC());
    }

    /**
     * In-memory selection persistence: load is empty until the first save, and each save replaces
     * the stored selection.
     */
    private static final class MemoryStore implements TextureAtlasAutoLayoutSelection.Persistence {
        private TextureAtlasLayoutSelection stored;

        @Override
        public Optional<TextureAtlasLayoutSelection> load() {
            return Optional.ofNullable(stored);
        }

        @Override
        public void save(TextureAtlasLayoutSelection selection) {
            stored = selection;
        }
    }
}

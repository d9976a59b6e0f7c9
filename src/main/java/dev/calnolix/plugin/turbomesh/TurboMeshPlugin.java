/*
 * Plugin lifecycle entry that wires the placement commands into the host. init keeps the context
 * and creates the placement handler, which enable needs, so init must run first. enable registers
 * the generate and apply actions and their context-menu entries in three locations, plus the mesh
 * algorithms. It adds each registration to the context's disposable scope. If any step throws, it
 * closes the algorithms and the whole scope before rethrowing. disable and shutdown only release
 * the algorithms.
 */
package dev.calnolix.plugin.turbomesh;

import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;

import java.util.Set;

public final class TurboMeshPlugin implements CalnolixPlugin {

    public static final String GENERATE_ACTION_ID = "turbo-mesh.generate";
    public static final String APPLY_ACTION_ID = "turbo-mesh.apply";

    private PluginContext context;
    private PluginLogger logger;
    private TurboMeshPlacement placement;
    private dev.calnolix.plugin.turbomesh.algorithm.TurboMeshAlgorithms algorithms;

    @Override
    public void init(PluginContext context) {
        this.context = context;
        this.logger = context.logger();
        this.placement = new TurboMeshPlacement(context);
        logger.info("TurboMeshPlugin initialized");
    }

    @Override
    public void enable() {
        try {
            // Actions are bound to the placement handler's methods, so placement must be non-null,
            // which init guarantees.
            Registration generateAction = context.actions().register(
                    GENERATE_ACTION_ID,
                    ActionRegistry.Action.of(
                            GENERATE_ACTION_ID,
                            context.localization().text("turbo-mesh.action.generate"),
                            placement::generate));
            context.disposableScope().register(generateAction);
            Registration applyAction = context.actions().register(
                    APPLY_ACTION_ID,
                    ActionRegistry.Action.of(
                            APPLY_ACTION_ID,
                            context.localization().text("turbo-mesh.action.apply"),
                            placement::apply));
            context.disposableScope().register(applyAction);
            // Parts / 変形器 / ワークスペースのツリー領域に登録する。
            contributeMenus(ContextMenuRegistry.Location.PART_TAB, 105);
            contributeMenus(ContextMenuRegistry.Location.DEFORMER_TAB, 105);
            contributeMenus(ContextMenuRegistry.Location.WORKSPACE_OBJECT, 105);
            // メッシュ生成アルゴリズムを登録。
            dev.calnolix.plugin.turbomesh.algorithm.TurboMeshAlgorithms autoMeshAlgorithms =
                    dev.calnolix.plugin.turbomesh.algorithm.TurboMeshAlgorithms.register(context);
            // The field is kept so disable and shutdown can release the algorithms directly; they
            // are also added to the disposable scope.
            algorithms = autoMeshAlgorithms;
            context.disposableScope().register(autoMeshAlgorithms);
        } catch (RuntimeException failure) {
            // Rollback closes the algorithms first, then everything already registered in the
            // scope, and rethrows the original failure unchanged.
            closeAlgorithmsQuietly();
            closeDisposableScopeQuietly();
            throw failure;
        }
        logger.info("TurboMeshPlugin enabled");
    }

    @Override
    public void disable() {
        closeAlgorithmsQuietly();
        logger.info("TurboMeshPlugin disabled");
    }

    @Override
    public void shutdown() {
        closeAlgorithmsQuietly();
        logger.info("TurboMeshPlugin shutdown");
    }

    private void contributeMenus(ContextMenuRegistry.Location location, int basePriority) {
        // A missing menu service falls back to the unavailable registry, so menu contribution
        // never fails enable for that reason.
        context.disposableScope().register(
                context.services().find(ContextMenuRegistry.class)
                        .orElse(ContextMenuRegistry.unavailable())
                        .contribute(new ContextMenuRegistry.ContextMenuContribution(
                                "turbo-mesh.context.generate",
                                GENERATE_ACTION_ID,
                                context.localization().text("turbo-mesh.action.generate"),
                                null,
                                location,
                                Set.of(ContextMenuRegistry.ObjectKind.ART_MESH),
                                basePriority)));
        context.disposableScope().register(
                context.services().find(ContextMenuRegistry.class)
                        .orElse(ContextMenuRegistry.unavailable())
                        .contribute(new ContextMenuRegistry.ContextMenuContribution(
                                "turbo-mesh.context.apply",
                                APPLY_ACTION_ID,
                                context.localization().text("turbo-mesh.action.apply"),
                                null,
                                location,
                                Set.of(ContextMenuRegistry.ObjectKind.ART_MESH),
                                basePriority + 5)));
    }

    private void closeAlgorithmsQuietly() {
        dev.calnolix.plugin.turbomesh.algorithm.TurboMeshAlgorithms registered = algorithms;
        // The field is cleared before closing, so a later disable or shutdown finds null and does
        // not close the same instance twice, even if close threw.
        algorithms = null;
        if (registered == null) {
            return;
        }
        try {
            registered.close();
        } catch (RuntimeException releaseFailure) {
            logger.warn("TurboMeshPlugin algorithm release failed: "
                    + releaseFailure.getMessage());
        }
    }

    private void closeDisposableScopeQuietly() {
        try {
            // The scope close happens only on enable rollback here; its failure is logged so the
            // original enable failure is still the one rethrown.
            context.disposableScope().close();
        } catch (Exception closeFailure) {
            logger.warn("TurboMeshPlugin enable rollback close failed: "
                    + closeFailure.getMessage());
        }
    }
}

/*
 * Turns a model into an admitted protected-export plan or a veto. plan builds the census from the
 * host operations, gives it to the planner, and checks an admitted plan against that same census
 * before returning it. Every failure path goes through veto, which sends one diagnostic to the
 * consumer given at construction and returns empty. Callers therefore see either a plan or exactly
 * one reported veto.
 */
package dev.calnolix.exportsettings;

import dev.calnolix.sdk.cubism.export.ProtectedExportCensus;
import dev.calnolix.sdk.cubism.export.ProtectedExportPlan;
import dev.calnolix.sdk.cubism.export.ProtectedExportPlanResult;
import dev.calnolix.sdk.cubism.export.ProtectedExportPlanner;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Plans one protected export of a model: the census of the model's GUIDs is taken from the editor,
 * the chosen option's planner plans the renaming from it, and the plan is admitted only when it is
 * exactly the one the census allows. Anything else stops the export with a veto.
 */
public final class ProtectedExportOrchestrator {
    private final ProtectedExportHostOperations host;
    private final Consumer<ExportSettingsVetoDiagnostic> vetoes;

    /**
     * Package-private, so only code in this package can build an orchestrator; both collaborators
     * are required up front because any plan call may use them.
     */
    ProtectedExportOrchestrator(ProtectedExportHostOperations host,
            Consumer<ExportSettingsVetoDiagnostic> vetoes) {
        this.host = Objects.requireNonNull(host, "host");
        this.vetoes = Objects.requireNonNull(vetoes, "vetoes");
    }

    /** The admitted plan for the model, or empty after the export was vetoed. */
    public Optional<ProtectedExportPlan> plan(Object modelSource, String source, ProtectedExportPlanner planner) {
        Objects.requireNonNull(modelSource, "modelSource");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(planner, "planner");
        try {
            // The census is built fresh on each call, and the same instance goes to the planner
            // and to the verification, so the plan is judged against exactly what it was planned
            // from.
            ProtectedExportCensus census = ProtectedExportCensusBuilder.build(host, modelSource);
            ProtectedExportPlanResult result = planner.plan(census);
            if (result instanceof ProtectedExportPlanResult.Rejected rejected) {
                return veto(rejected.reasonKey(), source, "The protected export was not planned.");
            }
            ProtectedExportPlan plan = ((ProtectedExportPlanResult.Admitted) result).plan();
            // verify returns nothing, so the plan leaves this method only when verification
            // completes without throwing.
            ProtectedExportPlanAdmission.verify(plan, census);
            return Optional.of(plan);
        } catch (ProtectedExportRejection rejection) {
            // Here the rejection's message serves as the veto code, whereas in the census-invalid
            // case below the exception message becomes the human-readable text.
            return veto(rejection.getMessage(), source, "The protected export plan was refused.");
        } catch (IllegalArgumentException invalid) {
            return veto("protected-export.census-invalid", source, invalid.getMessage());
        }
    }

    private Optional<ProtectedExportPlan> veto(String code, String source, String message) {
        // A missing message, such as from an exception created without one, is stored as an empty
        // string.
        vetoes.accept(new ExportSettingsVetoDiagnostic(code, source, message == null ? "" : message));
        return Optional.empty();
    }
}

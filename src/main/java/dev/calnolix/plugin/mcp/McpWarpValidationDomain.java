/*
 * Exposes one read-only tool that runs control-cell quality diagnostics on an issued Warp deformer
 * snapshot, optionally after applying proposed keyform edits in memory. tools() registers the
 * handler with the UI-thread affinity and the schema from McpWarpValidationSchemas. validate()
 * checks the argument keys and matches the document and model against the current binding. It then
 * loads the snapshot for the caller's session and calls verify() before and after the analysis, so
 * the live model must match the snapshot on both sides. Every RuntimeException becomes an error
 * code in the same envelope shape as a success.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

final class McpWarpValidationDomain {
    /**
     * The schema definition reads this constant as the tool name, so the registered handler and
     * its definition stay paired.
     */
    static final String VALIDATE = "calnolix.validation.warp";

    private final McpAuthoringSnapshotStore snapshots;
    private final McpExecutionBridge execution;
    /**
     * Each get() reads the live binding and model afresh; validate and verify call it several
     * times so a change between calls shows up as staleness.
     */
    private final Supplier<McpStoredAuthoringDomain.Context> context;

    McpWarpValidationDomain(
            McpAuthoringSnapshotStore snapshots,
            McpExecutionBridge execution,
            Supplier<McpStoredAuthoringDomain.Context> context) {
        this.snapshots = Objects.requireNonNull(snapshots);
        this.execution = Objects.requireNonNull(execution);
        this.context = Objects.requireNonNull(context);
    }

    McpToolCatalog tools() {
        // Supported versions are every reviewed version from 5.0.00 on, sorted as strings; this
        // matches release order because every entry shares the same digit layout.
        var versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        return McpToolCatalog.of(List.of(
                McpRegisteredTool.typed(
                        McpWarpValidationSchemas.definition(),
                        McpOperationEffect.READ,
                        McpExecutionAffinity.UI_THREAD,
                        false,
                        McpVersionSupport.exact(
                                "cubism.editor-model.objects.read",
                                versions,
                                List.of(McpVersionSupport.OperationSupport.available(
                                        "stored_warp_quality",
                                        McpOperationEffect.READ,
                                        false,
                                        McpVersionSupport.UndoVerification.NOT_APPLICABLE,
                                        versions,
                                        "Stored or proposed Warp bilinear control-cell diagnostics, not native evaluated or visual acceptance."))),
                        execution,
                        this::validate)));
    }

    /**
     * Never lets a RuntimeException escape: success and every failure both return an envelope map.
     */
    private Map<String, Object> validate(Map<String, Object> args) {
        try {
            // proposedEdits is the only optional key; the two containsAll checks reject missing
            // keys and unknown extras alike, e.g. an added "dryRun" key fails with
            // INVALID_ARGUMENT.
            var required = Set.of(
                    "documentId",
                    "modelId",
                    "objectId",
                    "snapshotId",
                    "referenceFormGuid",
                    "formGuids",
                    "minimumAbsJacobianRatio",
                    "maxFindings");
            var allowed = new HashSet<>(required);
            allowed.add("proposedEdits");
            if (!args.keySet().containsAll(required) || !allowed.containsAll(args.keySet()))
                throw new IllegalArgumentException();
            // This binding is the baseline that every later staleness check compares against.
            var initial = context.get();
            if (!McpDomainSupport.text(args.get("documentId"), 4096)
                            .equals(initial.binding().get("documentId"))
                    || !McpDomainSupport.text(args.get("modelId"), 4096)
                            .equals(initial.binding().get("modelId")))
                throw new Stale();
            var id = McpDomainSupport.text(args.get("objectId"), 4096);
            var sid = McpDomainSupport.text(args.get("snapshotId"), 4096);
            // The snapshot is looked up by id within the current request's session.
            var entry = snapshots.get(sid, McpRequestRegistry.currentSessionId());
            // Only Warp snapshots are analyzed; any other kind or native type is reported as
            // UNAVAILABLE.
            if (!"warp_deformer".equals(entry.kind())
                    || !(entry.nativeSnapshot() instanceof WarpAuthoringSnapshot warp))
                throw new UnsupportedOperationException();
            // The snapshot must belong to the requested object and must have been issued under the
            // same binding. Its native payload must agree with the entry on deformer id and source
            // GUID.
            if (!entry.objectId().equals(id)
                    || !entry.binding().equals(initial.binding())
                    || !warp.deformerId().value().equals(id)
                    || !warp.sourceGuid().equals(entry.sourceGuid())) throw new Stale();
            var reference = McpDomainSupport.text(args.get("referenceFormGuid"), 4096);
            // Accepts 1 to 32 targets, the same limits the schema declares; each element goes
            // through the local text helper.
            if (!(args.get("formGuids") instanceof List<?> raw) || raw.isEmpty() || raw.size() > 32)
                throw new IllegalArgumentException();
            var selected = raw.stream().map(McpWarpValidationDomain::text).toList();
            var threshold = McpDomainSupport.number(args.get("minimumAbsJacobianRatio"));
            var max = McpDomainSupport.integer(args.get("maxFindings"));
            // First live-model check, run before any analysis so a stale snapshot is rejected
            // early.
            verify(entry, initial);
            // Analysis uses the stored snapshot unless proposed edits replace it with the planned
            // after-state.
            WarpAuthoringSnapshot analyzed = warp;
            List<?> proposed = List.of();
            if (args.containsKey("proposedEdits")) {
                // An explicit empty list is rejected rather than treated as if the key were
                // absent.
                if (!(args.get("proposedEdits") instanceof List<?> edits) || edits.isEmpty())
                    throw new IllegalArgumentException();
                proposed = edits;
                // Preparing the plan computes the post-edit snapshot without writing anything; the
                // cast expects a Warp snapshot to yield a Warp plan.
                var plan =
                        (McpKeyformWritePlan.Warp) McpKeyformWritePlan.prepare(warp, proposed);
                // Edits may not touch the reference form, because target orientation is compared
                // against it.
                if (plan.edits().stream().anyMatch(e -> e.formGuid().equals(reference)))
                    throw new IllegalArgumentException();
                var requested = new HashSet<>(selected);
                // Every edited form must also be a selected target, e.g. editing form B while
                // checking only form A is rejected.
                if (plan.edits().stream().anyMatch(e -> !requested.contains(e.formGuid())))
                    throw new IllegalArgumentException();
                analyzed = plan.after();
            }
            var report = McpWarpQuality.analyze(analyzed, reference, selected, threshold, max);
            // Second check confirms that the model and binding did not move during the analysis,
            // so the report matches the state echoed below.
            verify(entry, initial);
            var output = new LinkedHashMap<String, Object>();
            output.put("ok", true);
            output.put("objectId", id);
            output.put("snapshotId", sid);
            // The source GUID comes from the stored snapshot even when proposed edits were
            // analyzed.
            output.put("sourceGuid", warp.sourceGuid());
            // The initial binding is echoed; verify has just confirmed that it is still current.
            output.put("state", initial.binding());
            output.put("referenceFormGuid", reference);
            output.put("checkedForms", selected);
            output.put("proposedEditCount", proposed.size());
            output.put("minimumAbsJacobianRatio", threshold);
            output.put(
                    "coordinateSpace",
                    "Native stored row-major controls; bilinear proxy per cell. No native surface, parent, pixel or evaluated-space conversion.");
            output.put("implementedChecks", McpWarpQuality.IMPLEMENTED);
            output.put("notImplementedChecks", McpWarpQuality.OMITTED);
            output.put(
                    "verdict",
                    report.findingCount() == 0
                            ? "NO_FINDINGS_FOR_IMPLEMENTED_CHECKS"
                            : "FINDINGS");
            output.put("analysisComplete", true);
            // Becomes false as soon as any orientation comparison was skipped.
            output.put("comparisonComplete", report.skippedComparisons() == 0);
            // findingCount counts every finding, while findings holds only the retained ones; a
            // shorter list means the output was cut.
            output.put("findingsTruncated", report.findingCount() > report.findings().size());
            output.put("findings", report.findings());
            // cellSamples counts the targets plus the reference, e.g. 64 cells per form and 3
            // targets give 64 * 4 = 256. The long cast keeps the product from overflowing int.
            output.put(
                    "statistics",
                    Map.of(
                            "cellsPerForm",
                            report.cellCount(),
                            "checkedFormCount",
                            selected.size(),
                            "cellSamples",
                            (long) report.cellCount() * (selected.size() + 1),
                            "referenceIrregularCells",
                            report.referenceIrregularCells(),
                            "skippedOrientationComparisons",
                            report.skippedComparisons(),
                            "findingCount",
                            report.findingCount(),
                            "retainedFindingCount",
                            report.findings().size()));
            // 240 KiB output budget
            if (Json.stringify(output).getBytes(StandardCharsets.UTF_8).length
                    > 245_760) throw new McpWarpQuality.BudgetExceeded();
            // The envelope's isError is derived from ok=true here, so this path is reported as a
            // success.
            return McpWriteResults.envelope(output);
        } catch (RuntimeException failure) {
            // Order matters: the local Stale is an IllegalStateException, and the specific types
            // are tested before the broad IllegalArgumentException. Anything unmatched, including
            // other IllegalStateExceptions, becomes READ_FAILED.
            var code =
                    failure instanceof Stale || failure instanceof McpStoredAuthoringDomain.Stale
                            ? "STALE_STATE"
                            : failure instanceof McpStoredAuthoringDomain.NoModel
                                    ? "NO_ACTIVE_MODEL"
                                    : failure instanceof NoSuchElementException
                                            ? "NOT_FOUND"
                                            : failure instanceof McpWarpQuality.BudgetExceeded
                                                    ? "BUDGET_EXCEEDED"
                                                    : failure instanceof SecurityException
                                                                    || failure
                                                                            instanceof
                                                                            CubismPermissionException
                                                            ? "PERMISSION_DENIED"
                                                            : failure
                                                                            instanceof
                                                                            UnsupportedOperationException
                                                                    ? "UNAVAILABLE"
                                                                    : failure
                                                                                    instanceof
                                                                                    IllegalArgumentException
                                                                            ? "INVALID_ARGUMENT"
                                                                            : "READ_FAILED";
            // The message is fixed, so no exception text reaches the client; only the code varies.
            return McpWriteResults.envelope(
                    Map.of(
                            "ok",
                            false,
                            "error",
                            Map.of(
                                    "code",
                                    code,
                                    "message",
                                    "Warp diagnostics rejected; no acceptance verdict produced. Rediscover scope and snapshots")));
        }
    }

    /**
     * Throws Stale unless the live binding equals both the initial and the snapshot binding and
     * the object is still a WarpDeformer. Its authoring snapshot must equal the stored one, and
     * the stored parent_space row must name the same parent part and parent deformer.
     */
    private void verify(McpAuthoringSnapshotStore.Entry snapshot, McpStoredAuthoringDomain.Context initial) {
        var now = context.get();
        if (!initial.binding().equals(now.binding())
                || !snapshot.binding().equals(now.binding())) throw new Stale();
        var object =
                now.model().deformers().find(new DeformerId(
                        snapshot.objectId()));
        if (!(object instanceof WarpDeformer mesh)) throw new Stale();
        if (!snapshot.nativeSnapshot().equals(mesh.authoringSnapshot())) throw new Stale();
        var parent =
                snapshot.rows().stream()
                        .filter(row -> "parent_space".equals(row.get("kind")))
                        .findFirst()
                        .orElseThrow(Stale::new);
        // Absent parents compare as null on both sides, so a row without parentPartId matches a
        // deformer with no parent part.
        if (!Objects.equals(
                        parent.get("parentPartId"),
                        mesh.parentPartId().map(v -> v.value()).orElse(null))
                || !Objects.equals(
                        parent.get("parentDeformerId"),
                        mesh.parentDeformerId().map(v -> v.value()).orElse(null)))
            throw new Stale();
        // The binding is read once more so that a change during the model lookups above is also
        // caught.
        if (!initial.binding().equals(context.get().binding())) throw new Stale();
    }

    /**
     * A target form GUID must be a non-blank string of at most 4096 characters; anything else is
     * INVALID_ARGUMENT.
     */
    private static String text(Object raw) {
        if (raw instanceof String value && !value.isBlank() && value.length() <= 4096)
            return value;
        throw new IllegalArgumentException();
    }

    /**
     * A private marker type that the catch block maps to STALE_STATE; the catch tests for it
     * before IllegalArgumentException.
     */
    private static final class Stale extends IllegalStateException {}
}

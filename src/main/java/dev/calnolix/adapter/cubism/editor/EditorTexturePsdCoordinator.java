/*
 * Coordinates PSD export and staged-PSD replacement of editor raw images, resolving host objects
 * through the VerifiedMemberResolver and checking the model with the model guard at each step.
 * Export wraps the guard of a per-call EditorRawImagePsdAccess, so the first guard call can open a
 * diagnostic session and later calls can finish it. Replacement runs on the host thread: it
 * snapshots texture relations, binds the target, parses the staged file, calls the native replace,
 * re-reads relations and maps each outcome to a PsdReplaceHost.Replacement status. Diagnostic
 * failures are swallowed so they never change a result, and a bounded access-ordered map lets each
 * export key open at most one diagnostic while the key stays in the map.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.core.runtime.psd.PsdExportHost;
import dev.calnolix.core.runtime.psd.PsdReplaceHost;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.RawImageId;
import dev.calnolix.sdk.cubism.model.TextureRelationsSnapshot;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/**
 * The only mutable state shared across calls is exportDiagnosticGates, and it is read and written
 * only while holding exportDiagnosticGateLock.
 */
final class EditorTexturePsdCoordinator {
    /**
     * Resolver key for a static call that yields the app controller; a null controller is treated
     * as having no current document.
     */
    private static final String APP_INSTANCE =
            "cubism.editor-model.app-controller.instance";
    /**
     * Invoked on the app controller to obtain the current document, which is passed to native
     * replace and to diagnostics.
     */
    private static final String CURRENT_DOCUMENT =
            "cubism.editor-model.app-controller.current-document";
    /**
     * Invoked on a parsed incoming raw image to get its GUID object, which GUID_VALUE then turns
     * into a string.
     */
    private static final String LAYERED_IMAGE_GUID =
            "cubism.editor-model.layered-image.guid";
    private static final String GUID_VALUE = "cubism.editor-model.guid.value";
    /**
     * Cap on remembered export keys; with the access-order flag set to true below, iteration
     * starts at the least recently fetched entry, which is evicted first.
     */
    private static final int MAX_EXPORT_DIAGNOSTIC_SESSIONS = 8;
    private final Object exportDiagnosticGateLock = new Object();
    private final LinkedHashMap<ExportSessionKey, ExportDiagnosticGate>
            exportDiagnosticGates = new LinkedHashMap<>(
            MAX_EXPORT_DIAGNOSTIC_SESSIONS, 0.75F, true);

    private final VerifiedMemberResolver resolver;
    private final EditorParameterCombinedAccess.ModelGuard modelGuard;
    /**
     * Read each time an ExportSessionKey is built, so a new generation value gives a fresh gate
     * for the same identity, source and model.
     */
    private final LongSupplier generationSupplier;
    private final EditorTextureRelationsAccess relationAccess;
    private final EditorRawImagePsdAccess psdAccess;
    private final EditorRawImagePsdSourceBinding psdSourceBinding;
    private final EditorRawImagePsdReplaceAccess psdReplaceAccess;

    EditorTexturePsdCoordinator(
            VerifiedMemberResolver resolver,
            EditorParameterCombinedAccess.ModelGuard modelGuard,
            LongSupplier generationSupplier,
            EditorTextureRelationsAccess relationAccess) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.modelGuard = Objects.requireNonNull(modelGuard, "modelGuard");
        this.generationSupplier = Objects.requireNonNull(
                generationSupplier, "generationSupplier");
        this.relationAccess = Objects.requireNonNull(
                relationAccess, "relationAccess");
        // Uses the plain model guard; in the shown code this instance only parses staged files,
        // while exports build their own access with a wrapped guard.
        this.psdAccess = new EditorRawImagePsdAccess(
                resolver, modelGuard::requireCurrent);
        this.psdSourceBinding = new EditorRawImagePsdSourceBinding(
                resolver, new EditorRawImagePsdIntegrityAccess(resolver));
        this.psdReplaceAccess = new EditorRawImagePsdReplaceAccess(
                resolver, modelGuard::requireCurrent);
    }

    PsdExportHost.Observation exportPsdTo(
            String identity,
            Object source,
            Object model,
            RawImageId sourceId,
            Path destination,
            Runnable admission) {
        Objects.requireNonNull(admission, "admission");
        // Per-call state shared with the guard lambda: whether the guard has run once, whether a
        // second guard call began, and the open diagnostic session, if any.
        var exportGuardSeen = new AtomicBoolean();
        var postCurrentGuardStarted = new AtomicBoolean();
        var diagnostic = new AtomicReference<EditorTextureReplacementDiagnostic.ExportSession>();
        // Each guard call runs admission before the model check, so admission can stop the export
        // at any guard point by throwing.
        var access = new EditorRawImagePsdAccess(resolver, (id, currentModel) -> {
            admission.run();
            // Only the first guard call wins this compare-and-set; any later call records that a
            // post-current guard started, which selects the failure cause below.
            var first = exportGuardSeen.compareAndSet(false, true);
            if (!first) {
                postCurrentGuardStarted.set(true);
            }
            modelGuard.requireCurrent(id, currentModel);
            // Diagnostics are checked only after requireCurrent, so disabling them never skips the
            // model check.
            if (!EditorTextureReplacementDiagnostic.enabled()) {
                return;
            }
            if (first) {
                try {
                    // The session opens only when the source binds as MATCHED and this key's gate
                    // is consumed for the first time; short-circuit order means a non-matching
                    // binding leaves the gate unconsumed for a later export.
                    var gate = exportDiagnosticGate(identity, source, model);
                    var binding = psdSourceBinding.bindOnHostThread(source, sourceId);
                    if (binding.status()
                            != EditorRawImagePsdSourceBinding.BindingStatus.MATCHED
                            || !gate.consume()) {
                        return;
                    }
                    var document = diagnosticDocument();
                    EditorTextureReplacementDiagnostic.beginExport(
                            resolver,
                            identity,
                            source,
                            document,
                            model,
                            sourceId).ifPresent(diagnostic::set);
                } catch (RuntimeException | LinkageError ignored) {
                    // A diagnostic must never affect the PSD export result.
                }
                return;
            }
            // Later guard calls finish the session as successful; get leaves the session in the
            // reference.
            var session = diagnostic.get();
            if (session != null) {
                session.finish(true, null);
            }
        });
        try {
            // getAndSet clears the reference, and whatever session it still holds is then finished
            // with a false outcome and the cause export-post-guard-not-observed.
            var result = access.exportPsd(identity, source, model, sourceId, destination);
            var session = diagnostic.getAndSet(null);
            if (session != null) {
                session.finish(false, "export-post-guard-not-observed");
            }
            return result.observation();
        } catch (RuntimeException | LinkageError failure) {
            var session = diagnostic.getAndSet(null);
            if (session != null) {
                var cause = postCurrentGuardStarted.get()
                        ? "post-current-guard-failed:" + message(failure)
                        : "export-call-threw:" + message(failure);
                session.finish(false, cause);
            }
            throw failure;
        }
    }

    PsdReplaceHost.Replacement replaceWithStagedPsd(
            String identity,
            Object source,
            Object model,
            RawImageId target,
            Path stage,
            String approvedFileName,
            Runnable admission) {
        Objects.requireNonNull(admission, "admission");
        // The whole replacement runs through EditorHostThread.dispatch under this label, and its
        // return value is what dispatch returns.
        return EditorHostThread.dispatch(
                "Cubism PSD raw-image replace",
                () -> replaceOnHostThread(
                        identity,
                        source,
                        model,
                        target,
                        stage,
                        approvedFileName,
                        admission));
    }

    private PsdReplaceHost.Replacement replaceOnHostThread(
            String identity,
            Object source,
            Object model,
            RawImageId target,
            Path stage,
            String approvedFileName,
            Runnable admission) {
        // Admission runs first and the model guard second, both before any relation read or
        // binding.
        admission.run();
        modelGuard.requireCurrent(identity, model);
        // This before snapshot is used later to find the model images bound to the target and to
        // classify observation failures.
        var before = relationAccess.relations(identity, source, model);
        // Only a MATCHED binding proceeds; any other status returns TARGET_NOT_FOUND before the
        // document is resolved or the stage is read.
        var binding = psdSourceBinding.bindIdentityOnHostThread(source, target);
        if (binding.status() != EditorRawImagePsdSourceBinding.BindingStatus.MATCHED) {
            return new PsdReplaceHost.Replacement(
                    "TARGET_NOT_FOUND", true, false, false, false, false,
                    Optional.empty(), "The requested raw image is not exactly resolvable in the current model source.");
        }
        Object appController;
        Object document;
        try {
            // A null controller leaves the document null instead of failing; only a thrown
            // RuntimeException yields DOCUMENT_UNAVAILABLE.
            appController = resolver.invokeStatic(APP_INSTANCE);
            document = appController == null
                    ? null
                    : resolver.invoke(CURRENT_DOCUMENT, appController);
        } catch (RuntimeException failure) {
            return new PsdReplaceHost.Replacement(
                    "DOCUMENT_UNAVAILABLE", true, false, false, false, false,
                    Optional.empty(), "The current Cubism document could not be resolved for replacement.");
        }
        Object incoming;
        try {
            // IO and runtime failures while parsing both become the unreadable-stage replacement
            // built by EditorRawImagePsdAccess.
            incoming = psdAccess.parseStageOnHostThread(stage, approvedFileName);
        } catch (IOException | RuntimeException failure) {
            return EditorRawImagePsdAccess.unreadableStage(failure);
        }
        RawImageId incomingId;
        try {
            // guidValue throws IllegalStateException for a null, non-string or blank value, which
            // this catch turns into UNAVAILABLE.
            incomingId = new RawImageId(guidValue(
                    resolver.invoke(LAYERED_IMAGE_GUID, incoming), "incoming raw image"));
        } catch (RuntimeException | LinkageError failure) {
            return new PsdReplaceHost.Replacement("UNAVAILABLE", true, false, false, false, false,
                    Optional.empty(), "The parsed incoming raw image GUID could not be verified before native replace.");
        }
        // If the incoming id equalled the target, images already bound to the target would later
        // look like fresh incoming bindings, so this case is refused before the native call.
        if (target.equals(incomingId)) {
            return new PsdReplaceHost.Replacement("UNAVAILABLE", true, false, false, false, false,
                    Optional.empty(), "The parsed incoming raw image is not distinct from the requested target.");
        }
        // Opened only after every early refusal, so diagnostics cover only attempts that reach the
        // native call; null when diagnostics are disabled or opening fails.
        var diagnostic = replacementDiagnostic(
                identity, source, model, before, document, target, incoming);
        EditorRawImagePsdReplaceAccess.ReplaceResult result;
        try {
            // Only the single matched native source is passed, wrapped in an immutable one-element
            // list.
            result = psdReplaceAccess.replacePsd(
                    identity, model, appController, document,
                    List.of(binding.candidate().nativeSource()), incoming, stage);
        } catch (RuntimeException | LinkageError failure) {
            // The diagnostic is finished with the cause before the failure is rethrown to the
            // dispatcher.
            finishDiagnostic(diagnostic, null, null, "replace-call-threw:" + message(failure));
            throw failure;
        }
        // The three statuses below record native-not-invoked causes and return without re-reading
        // relations.
        if (result.status() == EditorRawImagePsdReplaceAccess.ReplaceStatus.EDITING_REJECTED) {
            finishDiagnostic(diagnostic, null, result, "native-not-invoked:editing-rejected");
            return new PsdReplaceHost.Replacement(
                    "HOST_EDIT_IN_PROGRESS", result.postCurrentGuardPassed(),
                    false, false, true, false, Optional.empty(), "Cubism is currently applying another edit; no replacement was attempted.");
        }
        if (result.status() == EditorRawImagePsdReplaceAccess.ReplaceStatus.UNAVAILABLE) {
            finishDiagnostic(diagnostic, null, result, "native-not-invoked:unavailable");
            return new PsdReplaceHost.Replacement(
                    "UNAVAILABLE", result.postCurrentGuardPassed(),
                    false, false, false, false, Optional.empty(), "The native replacement seam is unavailable for this host build.");
        }
        if (result.status() == EditorRawImagePsdReplaceAccess.ReplaceStatus.INVALID_INPUT) {
            finishDiagnostic(diagnostic, null, result, "native-not-invoked:invalid-input");
            return new PsdReplaceHost.Replacement(
                    "INVALID_INPUT", result.postCurrentGuardPassed(),
                    false, false, false, false, Optional.empty(), "The native replacement inputs were rejected before any mutation.");
        }
        // After a partial failure the mutation state is unknown, so the result reports an unknown
        // outcome while the diagnostic may still record a fresh snapshot.
        if (result.status() == EditorRawImagePsdReplaceAccess.ReplaceStatus.PARTIAL_FAILURE) {
            finishDiagnosticAfterAttempt(identity, source, model, diagnostic, result);
            return new PsdReplaceHost.Replacement(
                    "NATIVE_OUTCOME_UNKNOWN", result.postCurrentGuardPassed(),
                    false, true, false, false, Optional.empty(), "The native replacement did not report a usable outcome; mutation state is unknown.");
        }
        TextureRelationsSnapshot after;
        try {
            // The re-read happens only after a status that lets the code reach this point; a
            // failure here still reports that native replace returned.
            after = relationAccess.relations(identity, source, model);
        } catch (RuntimeException failure) {
            finishDiagnostic(
                    diagnostic, null, result,
                    "post-relation-read-failed:" + message(failure));
            return new PsdReplaceHost.Replacement(
                    "NATIVE_RETURNED_UNOBSERVED", result.postCurrentGuardPassed(),
                    true, false, false, false, Optional.empty(),
                    "The native replacement returned but current state could not be re-read.");
        }
        // The diagnostic receives the re-read snapshot before the availability check, so an
        // unavailable snapshot is recorded too.
        finishDiagnostic(diagnostic, after, result, null);
        if (!after.isAvailable()) {
            return new PsdReplaceHost.Replacement(
                    "NATIVE_RETURNED_UNOBSERVED", result.postCurrentGuardPassed(),
                    true, false, false, false, Optional.empty(),
                    "The native replacement returned but the relation projection is unavailable.");
        }
        // Affected images come from the before snapshot, meaning those bound to the target before
        // native replace ran.
        var affected = modelImagesUsing(before, target);
        var resultBinding = observedRawImage(
                after, affected, incomingId);
        // Uses the form with a failure argument: a failure is attached only when no incoming
        // binding was observed.
        return new PsdReplaceHost.Replacement(
                "NATIVE_RETURNED", result.postCurrentGuardPassed(),
                true, false,
                false,
                true,
                resultBinding,
                "The native replacement returned and current state was re-read; application evidence requires an observed incoming binding on a previously targeted model image.",
                resultBinding.isPresent()
                        ? Optional.empty()
                        : Optional.of(replacementObservationFailure(
                        before, after, target, incomingId)));
    }

    /**
     * Same lookup as replacement uses, but any failure yields a null document, so export
     * diagnostics never throw from here.
     */
    private Object diagnosticDocument() {
        try {
            var app = resolver.invokeStatic(APP_INSTANCE);
            return app == null ? null : resolver.invoke(CURRENT_DOCUMENT, app);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns null when diagnostics are disabled, when begin returns empty, or when anything
     * throws, so callers must handle a null session.
     */
    private EditorTextureReplacementDiagnostic.Session replacementDiagnostic(
            String identity, Object source, Object model,
            TextureRelationsSnapshot before, Object document,
            RawImageId target, Object incoming) {
        try {
            if (!EditorTextureReplacementDiagnostic.enabled()) {
                return null;
            }
            var incomingId = EditorTextureReplacementDiagnostic.resolveIncomingRaw(
                    resolver, incoming);
            return EditorTextureReplacementDiagnostic.begin(
                    resolver, identity, source, document, model,
                    target, incomingId, before).orElse(null);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Only the partial-failure path uses this; relations are re-read only when the post-current
     * guard passed, and a failed re-read is recorded as a cause instead of being thrown.
     */
    private void finishDiagnosticAfterAttempt(
            String identity, Object source, Object model,
            EditorTextureReplacementDiagnostic.Session diagnostic,
            EditorRawImagePsdReplaceAccess.ReplaceResult result) {
        // A missing session means diagnostics are off, so the relation re-read is skipped
        // entirely.
        if (diagnostic == null) return;
        if (!result.postCurrentGuardPassed()) {
            finishDiagnostic(diagnostic, null, result, "post-current-guard-failed");
            return;
        }
        try {
            var after = relationAccess.relations(identity, source, model);
            finishDiagnostic(diagnostic, after, result, null);
        } catch (RuntimeException | LinkageError failure) {
            finishDiagnostic(
                    diagnostic, null, result,
                    "post-relation-read-failed:" + message(failure));
        }
    }

    /**
     * Null-tolerant finish: a null session makes every caller's diagnostic step a no-op.
     */
    private void finishDiagnostic(
            EditorTextureReplacementDiagnostic.Session diagnostic,
            TextureRelationsSnapshot after,
            EditorRawImagePsdReplaceAccess.ReplaceResult result,
            String unverifiedCause) {
        if (diagnostic != null) {
            diagnostic.finish(after, result, unverifiedCause);
        }
    }

    private String guidValue(Object guid, String label) {
        var value = resolver.invoke(GUID_VALUE, guid);
        // Only a non-blank String is accepted; any other return, including null, falls through to
        // the exception.
        if (value instanceof String raw && !raw.isBlank()) return raw;
        throw new IllegalStateException("Editor " + label + " GUID is invalid.");
    }

    /**
     * Falls back to the class name so failure causes are never built with a null message.
     */
    private static String message(Throwable failure) {
        return failure.getMessage() == null
                ? failure.getClass().getName()
                : failure.getMessage();
    }

    /**
     * For example, with eight keys held and a ninth new key arriving, the least recently fetched
     * key and its gate are dropped, so that key could later open another diagnostic.
     */
    private ExportDiagnosticGate exportDiagnosticGate(
            String identity, Object source, Object model) {
        var key = new ExportSessionKey(
                identity, generationSupplier.getAsLong(), source, model);
        synchronized (exportDiagnosticGateLock) {
            // get on an access-ordered map also moves the key to the most recent position,
            // protecting active keys from eviction.
            var existing = exportDiagnosticGates.get(key);
            if (existing != null) return existing;
            if (exportDiagnosticGates.size() >= MAX_EXPORT_DIAGNOSTIC_SESSIONS) {
                // The loop removes just the first, eldest entry and then breaks, keeping the map
                // at no more than eight entries after the insert.
                for (var iterator = exportDiagnosticGates.entrySet().iterator();
                     iterator.hasNext(); ) {
                    iterator.next();
                    iterator.remove();
                    break;
                }
            }
            var gate = new ExportDiagnosticGate(key);
            exportDiagnosticGates.put(key, gate);
            return gate;
        }
    }

    /**
     * Collects, in snapshot order, the model images whose current raw image equals the target;
     * images with no current raw image are skipped.
     */
    static List<ModelImageId> modelImagesUsing(
            TextureRelationsSnapshot before, RawImageId target) {
        var affected = new ArrayList<ModelImageId>();
        for (var image : before.modelImages()) {
            if (image.currentRawImageId().filter(target::equals).isPresent()) {
                affected.add(image.id());
            }
        }
        return List.copyOf(affected);
    }

    /**
     * Returns the incoming id only when it appears exactly once among raw images, at least one
     * affected image is now bound to it, and every such bound image links it with non-empty
     * inputs; otherwise empty.
     */
    static Optional<RawImageId> observedRawImage(
            TextureRelationsSnapshot after,
            List<ModelImageId> affected,
            RawImageId expectedIncoming) {
        if (after == null
                || !after.isAvailable()
                || affected.isEmpty()
                || expectedIncoming == null) {
            return Optional.empty();
        }
        var incomingCurrent = after.rawImages().stream()
                .filter(raw -> expectedIncoming.equals(raw.id()))
                .count();
        if (incomingCurrent != 1L) {
            return Optional.empty();
        }
        // The flag stays true until a bound image is seen, so true at the end means no affected
        // image was bound to the incoming id.
        var everyTargetModelImageBound = true;
        for (var id : affected) {
            var image = after.modelImage(id);
            // Affected images that are absent or still bound elsewhere are skipped, not treated as
            // failures; for example with images A and B, only A rebound is enough.
            if (image.isEmpty()
                    || image.orElseThrow().currentRawImageId()
                    .filter(expectedIncoming::equals)
                    .isEmpty()) {
                continue;
            }
            everyTargetModelImageBound = false;
            var incoming = image.orElseThrow();
            // One bound image lacking the link or its inputs rejects the whole observation, even
            // if other images are fully bound.
            if (!incoming.linkedRawImageIds().contains(expectedIncoming)
                    || incoming.inputsByRawImage()
                    .getOrDefault(expectedIncoming, List.of()).isEmpty()) {
                return Optional.empty();
            }
        }
        return everyTargetModelImageBound
                ? Optional.empty()
                : Optional.of(expectedIncoming);
    }

    /**
     * Categories are tested in order: incoming raw absent, then not unique, then no target images,
     * then per-image link and input checks, then target inputs empty before, else
     * INCOMING_NOT_CURRENT.
     */
    static PsdReplaceHost.Failure replacementObservationFailure(
            TextureRelationsSnapshot before,
            TextureRelationsSnapshot after,
            RawImageId target,
            RawImageId incoming) {
        var incomingCurrent = after.rawImages().stream()
                .filter(raw -> incoming.equals(raw.id()))
                .count();
        // Recomputed from the before snapshot so this method needs only the two snapshots and the
        // two ids.
        var affected = modelImagesUsing(before, target);
        var category = "INCOMING_NOT_CURRENT";
        if (incomingCurrent == 0L) {
            category = "INCOMING_RAW_ABSENT";
        } else if (incomingCurrent != 1L) {
            category = "INCOMING_RAW_NOT_UNIQUE";
        } else if (affected.isEmpty()) {
            category = "TARGET_MODEL_IMAGES_ABSENT";
        } else {
            // Accumulates whether any affected image had inputs for the target before replace; an
            // early return in the loop stops this accumulation.
            boolean hasTargetLayer = false;
            for (var id : affected) {
                // The id came from before's model images, so the lookup uses orElseThrow.
                var previous = before.modelImage(id).orElseThrow();
                hasTargetLayer |= !previous.inputsByRawImage()
                        .getOrDefault(target, List.of()).isEmpty();
                var current = after.modelImage(id);
                // Images not currently bound to the incoming id are skipped here, matching
                // observedRawImage.
                if (current.isEmpty()
                        || current.orElseThrow().currentRawImageId()
                        .filter(incoming::equals).isEmpty()) {
                    continue;
                }
                var image = current.orElseThrow();
                if (!image.linkedRawImageIds().contains(incoming)) {
                    return new PsdReplaceHost.Failure(
                            "POST_BINDING_OBSERVATION",
                            "INCOMING_LINK_MISSING");
                }
                if (image.inputsByRawImage()
                        .getOrDefault(incoming, List.of()).isEmpty()) {
                    return new PsdReplaceHost.Failure(
                            "POST_BINDING_OBSERVATION",
                            "INCOMING_LAYER_INPUTS_EMPTY");
                }
            }
            // Reached only when no bound image failed the link or input checks; no target inputs
            // before replace takes precedence over the default category.
            if (!hasTargetLayer) {
                category = "TARGET_LAYER_INPUTS_EMPTY_BEFORE";
            }
        }
        return new PsdReplaceHost.Failure(
                "POST_BINDING_OBSERVATION", category);
    }

    /**
     * Holds a one-shot flag per export key so repeated exports of the same key open a diagnostic
     * session only once.
     */
    private static final class ExportDiagnosticGate {
        private final ExportSessionKey key;
        private final AtomicBoolean consumed = new AtomicBoolean();

        private ExportDiagnosticGate(ExportSessionKey key) {
            this.key = key;
        }

        private boolean consume() {
            // True only for the first caller; concurrent callers cannot both win the
            // compare-and-set.
            return consumed.compareAndSet(false, true);
        }
    }

    /** Matches source and model by reference, not by their own equality. */
    private static final class ExportSessionKey {
        private final String identity;
        private final long generation;
        private final Object source;
        private final Object model;

        private ExportSessionKey(
                String identity, long generation, Object source, Object model) {
            this.identity = identity;
            this.generation = generation;
            this.source = source;
            this.model = model;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ExportSessionKey key)) return false;
            // Generation and identity compare by value; source and model compare by reference.
            return generation == key.generation
                    && Objects.equals(identity, key.identity)
                    && source == key.source
                    && model == key.model;
        }

        @Override
        public int hashCode() {
            // Identity hashes keep hashCode consistent with the reference comparison in equals.
            var result = Objects.hashCode(identity);
            result = 31 * result + Long.hashCode(generation);
            result = 31 * result + System.identityHashCode(source);
            result = 31 * result + System.identityHashCode(model);
            return result;
        }
    }
}

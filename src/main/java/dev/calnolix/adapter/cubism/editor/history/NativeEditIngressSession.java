/*
 * Holds a generation and resolver binding set by bind, and while active turns each observe call
 * into a position and a decode context under the lock, then hands decoding and publishing to the
 * scheduler. Decoding goes through the standard decoder registry, and an entry that no decoder
 * decodes is published as a label-only native detail for the model. bind records the pair even
 * when it refuses it, so retryBinding can try the same pair later. deactivate and close stop
 * publication, and close makes every later bind and retry a no-op.
 */
package dev.calnolix.adapter.cubism.editor.history;

import dev.calnolix.adapter.cubism.editor.history.decoder.NativeHistoryDecodeContext;
import dev.calnolix.adapter.cubism.editor.history.decoder.NativeHistoryDecodeResult;
import dev.calnolix.adapter.cubism.editor.history.decoder.NativeHistoryDecoderRegistry;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorHistoryReadSelectorContract;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.history.HistoryAction;
import dev.calnolix.sdk.cubism.history.HistoryEntryDetail;
import dev.calnolix.sdk.cubism.history.HistoryOrigin;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Turns the edits the user makes in the editor into semantic observations. Each native entry the
 * editor's history reports is decoded (or described by its label when no decoder knows it) and
 * published through the scheduler, off the host call that reported it. The ingress binds only to
 * a reviewed host whose history reads verified; otherwise it stays inactive.
 */
public final class NativeEditIngressSession implements AutoCloseable {
    private static final String DIAGNOSTIC = "native-edit-ingress";
    private static final String SLICE = "adapter.editor-model.readwrite";
    private static final String HISTORY_READ = "cubism.editor-history.read";

    private final Consumer<HistoryEntryDetail> observed;
    private final Consumer<String> observedStart;
    private final Consumer<Runnable> scheduler;
    private final NativeHistoryDecoderRegistry decoders = NativeHistoryDecoderRegistry.standard();
    private long boundGeneration;
    private VerifiedMemberResolver boundResolver;
    /**
     * True only after a bind whose resolver is not a compatibility binding and authorizes history
     * reads.
     */
    private boolean active;
    private boolean closed;
    /**
     * Never reset by bind, so positions keep increasing across rebinds.
     */
    private long cursor;

    public NativeEditIngressSession(Consumer<HistoryEntryDetail> observed, Consumer<String> observedStart,
            Consumer<Runnable> scheduler) {
        this.observed = Objects.requireNonNull(observed, "observed");
        this.observedStart = Objects.requireNonNull(observedStart, "observedStart");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    /**
     * @throws UnsupportedOperationException when the host is not a reviewed build or its history
     *         reads did not verify; the ingress stays inactive
     */
    public synchronized void bind(long generation, VerifiedMemberResolver resolver) {
        Objects.requireNonNull(resolver, "resolver");
        if (closed) {
            return;
        }
        // Stored before the checks, so a refused bind still leaves the pair for retryBinding.
        boundGeneration = generation;
        boundResolver = resolver;
        // Cleared first, so a refused rebind leaves the ingress inactive instead of still
        // publishing under the old binding.
        active = false;
        if (resolver.isCompatibilityBinding()
                || !resolver.authorizesFeature(SLICE, HISTORY_READ, EditorHistoryReadSelectorContract.REQUIRED_ALIASES)) {
            throw new UnsupportedOperationException("Native edit ingress needs verified history reads of a reviewed host.");
        }
        active = true;
    }

    /** Binds again to the last resolver, after a model opened or was created. */
    public void retryBinding() {
        final long generation;
        final VerifiedMemberResolver resolver;
        // The pair is read under the lock, but bind is called outside it and takes the lock
        // itself; retryBinding returns early when closed, already active or never bound.
        synchronized (this) {
            if (closed || active || boundResolver == null) {
                return;
            }
            generation = boundGeneration;
            resolver = boundResolver;
        }
        try {
            bind(generation, resolver);
        } catch (RuntimeException unavailable) {
            RuntimeDiagnostics.debug(DIAGNOSTIC, "Native edit ingress stays inactive: " + unavailable.getMessage());
        }
    }

    public synchronized void deactivate() {
        active = false;
    }

    /**
     * Reports one native entry the editor's history recorded under the label, for the model. An
     * inactive ingress drops it.
     */
    public void observe(Object nativeEntry, String label, String modelId) {
        Objects.requireNonNull(nativeEntry, "nativeEntry");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(modelId, "modelId");
        final NativeHistoryDecodeContext context;
        final String position;
        synchronized (this) {
            if (!active) {
                return;
            }
            context = new NativeHistoryDecodeContext(boundResolver, modelId, boundGeneration);
            // The position joins the generation and a per-session sequence; for example,
            // generation 7 and the fifth observed entry give 7:5. The position and context are
            // taken together under the lock, so they match the binding at observe time, not at run
            // time.
            position = boundGeneration + ":" + (++cursor);
        }
        // observedStart receives the label before decoding, and the top-level entry is decoded at
        // local index 0.
        scheduler.accept(() -> {
            try {
                observedStart.accept(label);
                NativeHistoryDecodeResult result = decoders.decode(nativeEntry, position, context, 0);
                observed.accept(result.detail().orElseGet(() -> labelOnly(label, modelId)));
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(DIAGNOSTIC, "Native edit could not be published", failure);
            }
        });
    }

    @Override
    public synchronized void close() {
        // Clearing the resolver also makes retryBinding return early after close.
        closed = true;
        active = false;
        boundResolver = null;
    }

    private static HistoryEntryDetail labelOnly(String label, String modelId) {
        // Native origin with no further ids, no listed changes, and the model id as the only
        // context.
        return new HistoryEntryDetail(label, HistoryAction.DetailLevel.LABEL_ONLY,
                new HistoryOrigin(HistoryOrigin.Kind.NATIVE, Optional.empty(), Optional.empty()),
                List.of(), List.of(), Optional.empty(), Optional.of(modelId));
    }
}

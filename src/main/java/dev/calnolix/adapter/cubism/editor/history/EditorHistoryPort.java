/*
 * Finds the active modeling document's current edit-mode Undo by walking verified aliases from the
 * application instance to its current document, the document's edit mode, and that mode's current
 * Undo, then adds authoring transactions to it. A local counter of accepted registrations supplies
 * the snapshot's revision and position and the suffix of prepared entry ids, and the generation
 * supplier tags both. Snapshot reads turn any runtime failure into an unavailable snapshot, while
 * registration throws when any link in the chain is missing.
 */
package dev.calnolix.adapter.cubism.editor.history;

import dev.calnolix.adapter.cubism.editor.transaction.AuthoringHistoryPort;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringWrite;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.history.HistoryAction;
import dev.calnolix.sdk.cubism.history.HistoryEntryDetail;
import dev.calnolix.sdk.cubism.history.HistorySnapshot;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Registers authoring work into the Undo of the active modeling document's current edit mode, the
 * same Undo the editor's own edits end in. The host's history position is not readable through
 * verified members, so the snapshot's revision and position count the entries registered here.
 */
public final class EditorHistoryPort implements AuthoringHistoryPort {
    private static final String APP_INSTANCE = "cubism.editor-model.app-controller.instance";
    private static final String CURRENT_DOCUMENT = "cubism.editor-model.app-controller.current-document";
    private static final String MODELING_DOCUMENT_CLASS = "cubism.editor-model.modeling-document.class";
    private static final String EDIT_MODE = "cubism.editor-model.modeling-document.edit-mode";
    private static final String CURRENT_UNDO = "cubism.editor-model.edit-mode.current-undo";
    private static final String UNDO_ADD = "cubism.editor-model.undo.add";

    /**
     * Evaluated on every call, so the resolver's availability is checked again for each snapshot
     * and each registration.
     */
    private final Supplier<Optional<VerifiedMemberResolver>> resolver;
    private final LongSupplier generation;
    /**
     * Counts only additions the Undo accepted; it is shared across documents and edit modes and is
     * never reset.
     */
    private final AtomicLong registered = new AtomicLong();

    public EditorHistoryPort(Supplier<Optional<VerifiedMemberResolver>> resolver, LongSupplier generation) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.generation = Objects.requireNonNull(generation, "generation");
    }

    @Override
    public HistorySnapshot snapshot() {
        // Read before the try, so even unavailable snapshots carry the generation, and a failing
        // generation supplier propagates.
        long current = generation.getAsLong();
        try {
            Optional<VerifiedMemberResolver> verified = resolver.get();
            if (verified.isEmpty()) {
                return unavailable(current);
            }
            Object document = document(verified.get());
            Object undo = document == null ? null : currentUndo(verified.get(), document);
            if (undo == null) {
                return unavailable(current);
            }
            long revision = registered.get();
            // Position is the revision clamped to int range; for example, a revision of 3000000000
            // gives a position of 2147483647. The keys are identity hash codes in hex, so they
            // distinguish objects by identity, not by content.
            return new HistorySnapshot(HistorySnapshot.Availability.AVAILABLE, current, revision,
                    (int) Math.min(Integer.MAX_VALUE, revision),
                    "document-" + Integer.toHexString(System.identityHashCode(document)),
                    "undo-" + Integer.toHexString(System.identityHashCode(undo)));
        } catch (RuntimeException unreadable) {
            // Any runtime failure in the verified reads becomes an unavailable snapshot instead of
            // reaching the caller.
            return unavailable(current);
        }
    }

    @Override
    public void registerTransaction(Object transaction, String label) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(label, "label");
        VerifiedMemberResolver verified = resolver.get()
                .orElseThrow(() -> new IllegalStateException("Editor history is unavailable."));
        Object document = document(verified);
        if (document == null) {
            throw new IllegalStateException("The active Cubism document is not a modeling document.");
        }
        Object undo = currentUndo(verified, document);
        if (undo == null) {
            throw new IllegalStateException("The active edit mode has no Undo.");
        }
        // The counter rises only after the acceptance check returns, so an addition the Undo
        // refuses leaves the revision unchanged.
        EditorAuthoringWrite.requireUndoAccepted(verified.invoke(UNDO_ADD, undo, transaction, Boolean.TRUE), label);
        registered.incrementAndGet();
    }

    @Override
    public void registerTransaction(Object transaction, String label, HistoryEntryDetail semanticDetail,
            Optional<HistoryAction> semanticAction) {
        // The semantic detail and action are only null-checked; the entry is registered under its
        // label alone.
        Objects.requireNonNull(semanticDetail, "semanticDetail");
        Objects.requireNonNull(semanticAction, "semanticAction");
        registerTransaction(transaction, label);
    }

    /** Registers and returns the id of the entry, {@code calnolix:<generation>:<revision>}. */
    @Override
    public String prepareTransaction(Object transaction, String label, HistoryEntryDetail semanticDetail,
            Optional<HistoryAction> semanticAction) {
        registerTransaction(transaction, label, semanticDetail, semanticAction);
        // The id is read after registration, so it carries the new count; for example, generation
        // 4 with a third registration gives calnolix:4:3.
        return "calnolix:" + generation.getAsLong() + ":" + registered.get();
    }

    private static Object document(VerifiedMemberResolver verified) {
        Object app = verified.invokeStatic(APP_INSTANCE);
        Object document = app == null ? null : verified.invoke(CURRENT_DOCUMENT, app);
        // A missing application gives a null document, and any current document that fails the
        // modeling-document class check yields null.
        return verified.isInstance(MODELING_DOCUMENT_CLASS, document) ? document : null;
    }

    private static Object currentUndo(VerifiedMemberResolver verified, Object document) {
        Object mode = verified.invoke(EDIT_MODE, document);
        // A null mode or a null Undo returns null; snapshot then reports unavailable, and
        // registration throws.
        return mode == null ? null : verified.invoke(CURRENT_UNDO, mode);
    }

    private static HistorySnapshot unavailable(long generation) {
        // An unavailable snapshot has a zero revision and position and empty keys, however many
        // entries were registered.
        return new HistorySnapshot(HistorySnapshot.Availability.UNAVAILABLE, generation, 0L, 0, "", "");
    }
}

/*
 * Result of one attempt to acquire a Core model; the two factories build the only shapes the
 * constructor accepts.
 */
package dev.calnolix.adapter.cubism.core;

import java.util.Objects;
import java.util.Optional;

/**
 * One attempt to acquire the active Core model from a source: the model with the generation it
 * belongs to, or the failure that explains why none could be acquired. Exactly one is present.
 *
 * @param model      the acquired Core model
 * @param generation the source generation the model belongs to
 * @param failure    why nothing was acquired
 */
record CoreModelAcquisition(Optional<Object> model, long generation, Optional<CoreModelFailure> failure) {
    CoreModelAcquisition {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(failure, "failure");
        // Rejects both present and both empty, so a caller can branch on the model alone.
        if (model.isPresent() == failure.isPresent()) {
            throw new IllegalArgumentException("an acquisition holds either a model or a failure");
        }
    }

    /**
     * Optional.of makes a null model fail with NullPointerException instead of producing an empty
     * acquisition.
     */
    static CoreModelAcquisition acquired(Object model, long generation) {
        return new CoreModelAcquisition(Optional.of(model), generation, Optional.empty());
    }

    /**
     * A failure still carries the generation, just as an acquired model does.
     */
    static CoreModelAcquisition failed(CoreModelFailure failure, long generation) {
        return new CoreModelAcquisition(Optional.empty(), generation, Optional.of(failure));
    }
}

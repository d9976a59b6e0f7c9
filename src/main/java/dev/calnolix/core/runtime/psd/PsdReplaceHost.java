/*
 * Declares a host operation that replaces a raw image with a staged PSD file and reports
 * observations, not assumptions. Replacement separates several cases with its flags: the host was
 * busy so nothing was tried, the native call returned, the outcome is unknown, and whether the
 * state was re-read. failure explains why a re-read did not show the incoming image. The caller's
 * admission Runnable is threaded through so the host can stop between guarded steps.
 */
package dev.calnolix.core.runtime.psd;

import dev.calnolix.sdk.cubism.id.RawImageId;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * A host session that can replace one raw image with a staged PSD file, reporting what it could
 * observe of the outcome rather than assuming it.
 */
public interface PsdReplaceHost {

    /**
     * Replaces {@code target} with the PSD staged at {@code stage}.
     *
     * @param sourceFileName the approved file name the host records for the new image
     * @param admission re-checks the caller's right to continue; whatever it throws ends the replace
     */
    Replacement replaceWithStagedPsd(RawImageId target, Path stage, String sourceFileName, Runnable admission);

    /**
     * What a replacement observed.
     *
     * @param code stable outcome code, such as {@code NATIVE_RETURNED} or {@code TARGET_NOT_FOUND}
     * @param postCurrentGuardPassed whether the model was still current after the native call
     * @param nativeReturned whether the native replace ran and returned
     * @param outcomeUnknown whether the native replace ran without a usable outcome, so the model
     *     may or may not have changed
     * @param hostBusy whether the host was applying another edit and nothing was attempted
     * @param stateReread whether the current state was read again after the native call
     * @param replacement the incoming raw image observed bound where the target was, if any
     * @param message human-readable detail
     * @param failure why a re-read state did not show the replacement, if it did not
     */
    record Replacement(
            String code,
            boolean postCurrentGuardPassed,
            boolean nativeReturned,
            boolean outcomeUnknown,
            boolean hostBusy,
            boolean stateReread,
            Optional<RawImageId> replacement,
            String message,
            Optional<Failure> failure) {
        /**
         * The Optional components are themselves required to be non-null; absence is expressed as
         * Optional.empty(), never as null.
         */
        public Replacement {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(replacement, "replacement");
            Objects.requireNonNull(message, "message");
            Objects.requireNonNull(failure, "failure");
        }

        /** A replacement without an observation failure. */
        public Replacement(String code, boolean postCurrentGuardPassed, boolean nativeReturned,
                boolean outcomeUnknown, boolean hostBusy, boolean stateReread,
                Optional<RawImageId> replacement, String message) {
            // This convenience constructor fills failure with Optional.empty(), so the canonical
            // constructor's null check still holds.
            this(code, postCurrentGuardPassed, nativeReturned, outcomeUnknown, hostBusy, stateReread,
                    replacement, message, Optional.empty());
        }
    }

    /**
     * Why the re-read state did not show the replacement.
     *
     * @param stage the check that failed, such as {@code POST_BINDING_OBSERVATION}
     * @param category what it found, such as {@code INCOMING_RAW_ABSENT}
     */
    record Failure(String stage, String category) {
        /**
         * Both fields must be non-null, so a Failure always names its stage and its category.
         */
        public Failure {
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(category, "category");
        }
    }
}

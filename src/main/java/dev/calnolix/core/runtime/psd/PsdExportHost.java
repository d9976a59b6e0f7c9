/*
 * Declares the PSD export operation of a host, with the caller's admission re-check passed in as a
 * Runnable. The result record reports what the host observed, and the caller decides success from
 * those flags and the code instead of from a thrown exception.
 */
package dev.calnolix.core.runtime.psd;

import dev.calnolix.sdk.cubism.id.RawImageId;

import java.nio.file.Path;
import java.util.Objects;

/**
 * A host session that can write one raw image out as a PSD file. The admission runs on the host
 * thread before every guarded step, so a revoked caller stops the export there.
 */
public interface PsdExportHost {

    /**
     * Exports {@code sourceId} to {@code destination}.
     *
     * @param admission re-checks the caller's right to continue; whatever it throws ends the export
     */
    Observation exportPsdTo(RawImageId sourceId, Path destination, Runnable admission);

    /**
     * What the export observed.
     *
     * @param code stable outcome code, such as {@code EXPORTED} or {@code SOURCE_NOT_FOUND}
     * @param postCurrentGuardPassed whether the model was still current after the native call
     * @param fileWritten whether the destination now holds the exported file
     * @param bytes size of the written file, 0 when none was written
     * @param message human-readable detail
     */
    record Observation(String code, boolean postCurrentGuardPassed, boolean fileWritten, long bytes, String message) {
        /**
         * Only code and message are checked for null; the flags and bytes are taken as given, so
         * they are not checked against each other here.
         */
        public Observation {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(message, "message");
        }
    }
}

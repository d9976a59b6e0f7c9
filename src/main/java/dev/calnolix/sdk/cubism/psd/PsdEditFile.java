package dev.calnolix.sdk.cubism.psd;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/** Active PSD external editing session. */
@CubismEditor(from = "5.0.00")
public interface PsdEditFile {

    /**
     * Opens the PSD with the operating-system default application.
     *
     * @return Completion with the operation result.
     */
    CompletionStage<PsdFileOperationResult> openInDefaultApplication();

    /**
     * Opens the PSD with the default application when the path is blank; other applications are
     * not supported by default.
     *
     * @param executablePath Optional user-selected executable path.
     * @return Completion with the operation result.
     * @throws UnsupportedOperationException If a non-blank executable path is given.
     */
    default CompletionStage<PsdFileOperationResult> openInApplication(String executablePath) {
        // A null path throws NullPointerException. A blank path, such as empty or whitespace-only,
        // falls through to the default application.
        if (Objects.requireNonNull(executablePath, "executablePath").isBlank()) {
            return openInDefaultApplication();
        }
        // A non-blank path fails synchronously by throwing, not through a failed completion stage,
        // unless an implementation overrides this method.
        throw new UnsupportedOperationException("custom PSD applications are not available");
    }

    /**
     * Observes PSD saves while the session is active.
     *
     * @param listener Receives each save revision.
     * @return Registration stopping save-observation side effects.
     */
    Registration observeSaves(Consumer<PsdFileRevision> listener);

    /**
     * Stops the external editing session lifecycle.
     *
     * @return Completion with the operation result.
     */
    CompletionStage<PsdFileOperationResult> stop();
}

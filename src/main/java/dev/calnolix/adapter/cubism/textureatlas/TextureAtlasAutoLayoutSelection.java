/*
 * Holds the current layout selection read by the auto-layout dispatcher and writes each change
 * through a Persistence. The constructor reads the stored choice once; after that current()
 * answers from memory. select() updates memory first, then saves. The field is read and written
 * under the instance monitor, while the persistence calls run outside it.
 */
package dev.calnolix.adapter.cubism.textureatlas;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection;

import java.util.Objects;
import java.util.Optional;

/**
 * Which layout algorithm the editor's automatic atlas layout uses, kept across restarts by the
 * persistence. It starts from the stored choice; without one it is the native default.
 */
public final class TextureAtlasAutoLayoutSelection {
    private static final String DIAGNOSTIC = "texture-atlas";

    /** Where the choice is stored. */
    public interface Persistence {
        /** The stored choice; empty when none was stored. */
        Optional<TextureAtlasLayoutSelection> load();

        void save(TextureAtlasLayoutSelection selection);
    }

    private final Persistence persistence;
    private TextureAtlasLayoutSelection current;

    /** A failing load is logged and starts from the native default. */
    public TextureAtlasAutoLayoutSelection(Persistence persistence) {
        this.persistence = Objects.requireNonNull(persistence, "persistence");
        // The native default is the starting value, so an empty load and a throwing load both end
        // with it.
        TextureAtlasLayoutSelection loaded = TextureAtlasLayoutSelection.nativeDefault();
        try {
            loaded = persistence.load().orElse(loaded);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            // Only the failure's class name is logged, not its message or stack.
            RuntimeDiagnostics.warn(DIAGNOSTIC, "Stored atlas layout selection could not be read: "
                    + failure.getClass().getName());
        }
        this.current = loaded;
    }

    public synchronized TextureAtlasLayoutSelection current() {
        return current;
    }

    /**
     * Stores the choice. A choice that cannot be stored still takes effect for this session; the
     * failure is logged.
     */
    public void select(TextureAtlasLayoutSelection selection) {
        Objects.requireNonNull(selection, "selection");
        synchronized (this) {
            // Selecting the choice already current returns before saving, so repeating a selection
            // never reaches the persistence.
            if (selection.equals(current)) {
                return;
            }
            current = selection;
        }
        // The save runs after the monitor is released, so a slow store does not block current().
        // The in-memory choice is already updated whether or not the save succeeds.
        try {
            persistence.save(selection);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.warn(DIAGNOSTIC, "Atlas layout selection could not be stored: "
                    + failure.getClass().getName());
        }
    }
}

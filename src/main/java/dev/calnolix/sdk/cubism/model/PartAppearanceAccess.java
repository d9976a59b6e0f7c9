package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.ui.appearance.model.PartAppearance;

/**
 * Access to the UI-gated portions of a part's appearance.
 *
 * <p>{@link #ui()} returns the part UI state as a {@link PartAppearance}; by default it is
 * {@link PartAppearance#unavailable()}.
 */
@CubismEditor
public interface PartAppearanceAccess {

    @CubismEditor({
        "5.0.00", "5.0.01", "5.0.02", "5.0.03", "5.0.04", "5.0.05", "5.0.06",
        "5.1.00", "5.1.01", "5.1.02", "5.1.03",
        "5.2.00", "5.2.01", "5.2.02", "5.2.03",
        "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04",
    })
    default PartAppearance ui() {
        // Implementations that do not override this return the unavailable state, never null.
        return PartAppearance.unavailable();
    }
}

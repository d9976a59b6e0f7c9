package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * Listing a new mode after UNKNOWN keeps UNKNOWN's ordinal; inserting before it shifts it.
 */
@CubismEditor({"5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
public enum AlphaComposition {
    OVER,
    ATOP,
    OUT,
    CONJOINT,
    DISJOINT,

    /** {@code UNKNOWN} Unknown native composition mode. */
    UNKNOWN
}

/*
 * Holds canvas width, height, origin and pixels per unit as floats. The compact constructor passes
 * each value, with its name, to Requirements.finite.
 */
package dev.calnolix.adapter.cubism.core;

import dev.calnolix.internal.Requirements;

record CoreCanvasSnapshot(
        float widthPixels, float heightPixels, float originXPixels, float originYPixels, float pixelsPerUnit
) {
    CoreCanvasSnapshot {
        Requirements.finite(widthPixels, "widthPixels");
        Requirements.finite(heightPixels, "heightPixels");
        Requirements.finite(originXPixels, "originXPixels");
        Requirements.finite(originYPixels, "originYPixels");
        Requirements.finite(pixelsPerUnit, "pixelsPerUnit");
    }
}

/*
 * Pairs a boundary polyline with the labels of the two regions it separates, and classes it as
 * outline or texture line from those labels.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

record BoundaryPath(int labelA, int labelB, Polyline line) {
    boolean isOutline() {
        // Label 0 is the exterior.
        return labelA == 0 || labelB == 0;
    }

    ConstraintRole role() {
        return isOutline() ? ConstraintRole.OUTLINE : ConstraintRole.TEXTURE_LINE;
    }

    BoundaryPath withLine(Polyline replacement) {
        return new BoundaryPath(labelA, labelB, replacement);
    }
}

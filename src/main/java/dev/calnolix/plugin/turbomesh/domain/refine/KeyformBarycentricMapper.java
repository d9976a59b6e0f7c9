/*
 * Extends one keyform's vertex positions to match a refined mesh: the original positions are kept
 * in order, then one interpolated point is appended per weight, in the same order the refiner
 * appended vertices.
 */
package dev.calnolix.plugin.turbomesh.domain.refine;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;

public final class KeyformBarycentricMapper {
    private KeyformBarycentricMapper() {}
    public static List<Point2> mapKeyform(
            List<Point2> originalKeyformPositions, 
            List<IncrementalMeshRefiner.BarycentricWeight> weights) {
        
        java.util.Objects.requireNonNull(originalKeyformPositions, "originalKeyformPositions");
        java.util.Objects.requireNonNull(weights, "weights");

        List<Point2> mapped = new java.util.ArrayList<>(originalKeyformPositions.size() + weights.size());
        mapped.addAll(originalKeyformPositions);

        for (IncrementalMeshRefiner.BarycentricWeight weight : weights) {
            // Each weight refers only to original vertex indices, so interpolating from the
            // original keyform list is enough.
            mapped.add(weight.interpolate(originalKeyformPositions));
        }
        
        return mapped;
    }
}

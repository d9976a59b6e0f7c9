/*
 * Holds an item's outline as rings of [x, y] points and keeps it unchanged by deep-copying on the
 * way in and out. Arrays compare by identity, so equals and hashCode compare point values ring by
 * ring; two outlines with the same points are therefore equal. toString reports only the ring
 * count.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Outline of one atlas item in its own pixel space: closed rings of {@code [x, y]} points, unioned
 * when rasterized.
 *
 * @param rings closed rings; each point is a two-element {@code [x, y]} array
 */
@CubismEditor
public record TextureAtlasOutline(List<double[][]> rings) {
    /**
     * Deep-copies the rings and rejects an empty ring and a point that is not two finite
     * coordinates. An outline without rings is allowed.
     */
    public TextureAtlasOutline {
        // The copy is taken before validation so the checked arrays are the stored ones; a null
        // ring or null point throws NullPointerException inside copy.
        rings = copy(Objects.requireNonNull(rings, "rings"));
        for (final double[][] ring : rings) {
            if (ring.length == 0) {
                throw new IllegalArgumentException("outline ring needs at least one point");
            }
            for (final double[] point : ring) {
                // A point such as {1, 2, 3} or {NaN, 0} is rejected.
                if (point.length != 2 || !Double.isFinite(point[0]) || !Double.isFinite(point[1])) {
                    throw new IllegalArgumentException("outline point must be two finite coordinates");
                }
            }
        }
    }

    /** The full rectangle of a {@code width x height} item. */
    public static TextureAtlasOutline rect(int width, int height) {
        // The corners run (0,0), (width,0), (width,height), (0,height), without repeating the
        // first point at the end.
        return new TextureAtlasOutline(List.<double[][]>of(new double[][] {
                {0, 0}, {width, 0}, {width, height}, {0, height}}));
    }

    /** Returns a deep copy, so callers cannot change the stored points. */
    @Override
    public List<double[][]> rings() {
        return copy(rings);
    }

    /** Compares point values, since arrays alone only compare by identity. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TextureAtlasOutline outline) || outline.rings.size() != rings.size()) {
            return false;
        }
        for (int index = 0; index < rings.size(); index++) {
            if (!Arrays.deepEquals(rings.get(index), outline.rings.get(index))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (final double[][] ring : rings) {
            // Uses the same 31-multiplier scheme as List.hashCode but with deep hashes, so equal
            // outlines get equal hashes.
            hash = 31 * hash + Arrays.deepHashCode(ring);
        }
        return hash;
    }

    @Override
    public String toString() {
        return "TextureAtlasOutline[rings=" + rings.size() + "]";
    }

    private static List<double[][]> copy(List<double[][]> rings) {
        final List<double[][]> copy = new ArrayList<>(rings.size());
        for (final double[][] ring : rings) {
            final double[][] points = new double[ring.length][];
            for (int index = 0; index < ring.length; index++) {
                // Cloning each point array as well as the ring keeps both the outer and inner
                // arrays private.
                points[index] = ring[index].clone();
            }
            copy.add(points);
        }
        return List.copyOf(copy);
    }
}

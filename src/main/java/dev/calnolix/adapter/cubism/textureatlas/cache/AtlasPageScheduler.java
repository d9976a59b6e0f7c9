package dev.calnolix.adapter.cubism.textureatlas.cache;

import java.util.List;

/**
 * Decides destination-page scheduling for rebuilding the affected pages.
 *
 * <p>Serial is the default provided by {@link #serial()}: pages rebuild one after another.</p>
 */
public interface AtlasPageScheduler {

    enum Policy {
        SERIAL, PARALLEL_UNIFORM
    }

    /** Runs each page rebuild, possibly concurrently. Blocks until all complete. */
    void runPages(List<? extends Runnable> pageRebuilds);

    static AtlasPageScheduler serial() {
        return new SerialAtlasPageScheduler();
    }

    /**
     * Returns whether tile areas are uniform, i.e. the largest area is at most {@code tolerance}
     * times the mean area. Returns {@code false} for a null or empty array or a non-positive mean.
     */
    static boolean uniformTileAreas(long[] tileAreasPx, double tolerance) {
        if (tileAreasPx == null || tileAreasPx.length == 0) {
            return false;
        }
        long total = 0L;
        long max = 0L;
        for (long area : tileAreasPx) {
            total += area;
            if (area > max) {
                max = area;
            }
        }
        // Example: areas {100, 100, 400} give mean 200 and max 400, so tolerance 2.0 passes and
        // 1.5 fails.
        double mean = (double) total / tileAreasPx.length;
        // The max is never below the mean, so a tolerance under 1.0 always returns false.
        return mean > 0.0 && max <= mean * tolerance;
    }
}

package dev.calnolix.ui.resource;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;

/**
 * Maps the live Java 2D device scale to the reviewed icon-variant ladder.
 *
 * <p>The token is a quantum, not raw device input. Unsupported scales round up
 * to the next reviewed variant, which over-covers rather than blurring.
 * At or below baseline, and for invalid scales, the result is {@code 100}.
 */
public final class DisplayScaleSampler {
    private static final int[] REVIEWED_PERCENTS = {100, 125, 150, 175, 200};
    public static final int FALLBACK_PERCENT = 100;
    private static final double SCALE_TOLERANCE = 0.01;

    private DisplayScaleSampler() {
    }

    /** Samples the default screen device's current scale. */
    public static int samplePercent() {
        return percentOf(deviceScale());
    }

    /** Converts a raw Java 2D scale into the smallest safe reviewed variant. */
    public static int percentOf(double deviceScale) {
        // Written as a negated comparison so NaN fails it along with zero and negatives; with
        // infinity, all of these fall back to 100.
        if (!(deviceScale > 0) || Double.isInfinite(deviceScale)) {
            return FALLBACK_PERCENT;
        }
        for (int percent : REVIEWED_PERCENTS) {
            // The tolerance keeps float noise from skipping a step: 1.255 still gives 125, while
            // 1.3 rounds up to 150.
            if (deviceScale <= (double) percent / 100 + SCALE_TOLERANCE) {
                return percent;
            }
        }
        // Scales above 2.01 are capped at the largest reviewed variant.
        return REVIEWED_PERCENTS[REVIEWED_PERCENTS.length - 1];
    }

    private static double deviceScale() {
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return 1;
            }
            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice();
            GraphicsConfiguration configuration =
                device == null ? null : device.getDefaultConfiguration();
            AffineTransform transform =
                configuration == null ? null : configuration.getDefaultTransform();
            // Only the horizontal scale is read.
            return transform == null ? 1 : transform.getScaleX();
        } catch (RuntimeException unavailable) {
            return 1;
        }
    }
}

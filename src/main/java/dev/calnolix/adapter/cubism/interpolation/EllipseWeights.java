/*
 * Interpolates values at a fractional position inside one knot interval. Each side of the interval
 * gets a three-knot fit built from sines of the knot spacing, and the two fits are blended
 * linearly by t. prepare precomputes the indices and weights once, and evaluate applies them to
 * any column of a table with one row per knot.
 */
package dev.calnolix.adapter.cubism.interpolation;

/** Evaluates one Cubism ellipse curve. */
public final class EllipseWeights {
    private final int forward;
    private final int backward;
    private final double[] forwardCoefficients;
    private final double[] backwardCoefficients;
    private final float forwardWeight;
    private final float backwardWeight;

    private EllipseWeights(int forward, int backward, double[] forwardCoefficients,
                           double[] backwardCoefficients, float t) {
        this.forward = forward;
        this.backward = backward;
        this.forwardCoefficients = forwardCoefficients;
        this.backwardCoefficients = backwardCoefficients;
        this.forwardWeight = forward >= 0 ? t : 0.0f;
        this.backwardWeight = backward >= 0 ? 1.0f - t : 0.0f;
    }

    public static EllipseWeights prepare(
            float[] knots, int interval, float t, double radians) {
        // The forward fit uses knots interval to interval+2, and the backward fit uses interval-1
        // to interval+1. A missing side is -1. Example with four knots: interval 0 has only the
        // forward fit, 1 has both and 2 has only the backward fit.
        var forward = interval >= 0 && interval < knots.length - 2 ? interval : -1;
        var backward = interval > 0 && interval < knots.length - 1 ? interval - 1 : -1;
        // Both fits are evaluated at the same absolute position, knots[interval] plus t times the
        // interval width.
        var forwardCoefficients = forward < 0 ? null : coefficients(
                knots, forward, knots[interval] + (knots[interval + 1] - knots[interval]) * t, radians);
        var backwardCoefficients = backward < 0 ? null : coefficients(
                knots, backward, knots[interval] + (knots[interval + 1] - knots[interval]) * t, radians);
        return new EllipseWeights(
                forward, backward, forwardCoefficients, backwardCoefficients, t);
    }

    private static double[] coefficients(
            float[] knots, int index, float position, double radians) {
        var pointA = knots[index];
        var pointB = knots[index + 1];
        var pointC = knots[index + 2];
        // The three weights always sum to one, and at a knot they pick that knot's row alone. At
        // position A the first weight is 1 and the third 0, at B both are 0 so the middle is 1,
        // and at C the third is 1.
        var denominator = Math.sin((pointA - pointB) * radians)
                + Math.sin((pointB - pointC) * radians)
                + Math.sin((pointC - pointA) * radians);
        var first = (Math.sin((pointB - pointC) * radians)
                + Math.sin((position - pointB) * radians)
                + Math.sin((pointC - position) * radians)) / denominator;
        var third = (Math.sin((pointA - pointB) * radians)
                + Math.sin((position - pointA) * radians)
                + Math.sin((pointB - position) * radians)) / denominator;
        return new double[] { first, 1.0 - first - third, third };
    }

    private static float sum(float[][] source, int offset, int first, double[] weights) {
        return first < 0 ? 0.0f : (float) (weights[0] * source[first][offset]
                + weights[1] * source[first + 1][offset]
                + weights[2] * source[first + 2][offset]);
    }

    /**
     * When neither fit exists, for example with only two knots, this returns 0. When only the
     * forward fit exists, the forward fit is returned at full strength rather than scaled by t.
     */
    public float evaluate(float[][] source, int offset) {
        var forward = sum(source, offset, this.forward, forwardCoefficients);
        var backward = sum(source, offset, this.backward, backwardCoefficients);
        // When t = 0 and a backward fit exists, the forward weight is 0 and the backward fit is
        // returned alone, even if a forward fit exists.
        if (forwardWeight == 0.0f && this.backward >= 0) return backward;
        // This also covers t = 1 with both fits present: the backward weight is 0, so the forward
        // fit is returned alone.
        if (backwardWeight == 0.0f) return forward;
        return forwardWeight * forward + backwardWeight * backward;
    }
}

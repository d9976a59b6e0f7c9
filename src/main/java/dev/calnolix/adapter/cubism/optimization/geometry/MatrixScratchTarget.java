/*
 * Holds two public string constants naming a host class and method; instantiation is blocked.
 */
package dev.calnolix.adapter.cubism.optimization.geometry;

public final class MatrixScratchTarget {
    public static final String PRODUCT_OWNER = "com/live2d/graphics3d/type/a";
    public static final String PRODUCT_METHOD = "a";

    private MatrixScratchTarget() {
    }
}

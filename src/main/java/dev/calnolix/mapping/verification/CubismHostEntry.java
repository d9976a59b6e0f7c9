/*
 * Holds one host class name as a constant; the class cannot be instantiated.
 */
package dev.calnolix.mapping.verification;

public final class CubismHostEntry {
    public static final String CLASS_NAME = "com.live2d.cubism.CEAppCtrl";

    private CubismHostEntry() {}
}

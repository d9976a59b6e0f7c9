/*
 * Tests a JVM feature release against a fixed rule; for example, 21 passes AT_LEAST_17 but fails
 * EXACTLY_17.
 */
package dev.calnolix.bootstrap;

enum JvmCheck {
    ANY,
    AT_LEAST_17,
    EXACTLY_17;

    boolean admits(int jvmFeature) {
        return switch (this) {
            case ANY -> true;
            case AT_LEAST_17 -> jvmFeature >= 17;
            case EXACTLY_17 -> jvmFeature == 17;
        };
    }
}

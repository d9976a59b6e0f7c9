/*
 * Maps moc version numbers 1 through 6 to MocVersion constants in ascending order, from V3_0 to
 * V5_3. Any other value, including 0 and negatives, becomes UNKNOWN.
 */
package dev.calnolix.adapter.cubism.core;

import dev.calnolix.sdk.cubism.core.MocVersion;

final class MocVersions {
    static MocVersion normalize(int version) {
        return switch (version) {
            case 1 -> MocVersion.V3_0;
            case 2 -> MocVersion.V3_3;
            case 3 -> MocVersion.V4_0;
            case 4 -> MocVersion.V4_2;
            case 5 -> MocVersion.V5_0;
            case 6 -> MocVersion.V5_3;
            default -> MocVersion.UNKNOWN;
        };
    }

    private MocVersions() {
    }
}

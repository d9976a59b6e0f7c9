/*
 * Turns a profile name into a verification id, but only for profiles that
 * ReviewedReleaseTable.find returns a value for. Null throws NullPointerException and an unknown
 * profile throws IllegalArgumentException, both before any id is built.
 */
package dev.calnolix.mapping.verification;

import dev.calnolix.compatibility.policy.ReviewedReleaseTable;

import java.util.Objects;

public final class CorePublicApiTrustRoots {
    private CorePublicApiTrustRoots() {
    }

    public static String verificationId(String profile) {
        Objects.requireNonNull(profile, "profile");
        if (ReviewedReleaseTable.find(profile).isEmpty()) {
            throw new IllegalArgumentException("unsupported Cubism Core profile: " + profile);
        }
        return "cubism-" + profile + ".core-model-read.static";
    }
}

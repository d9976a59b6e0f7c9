/*
 * Immutable record bundling one contributor's hook id with its policy and JVM checks; construction
 * rejects any null component.
 */
package dev.calnolix.bootstrap;

import java.util.Objects;

/** Admission facts for one hook contributor. */
record Admission(String hookId, PolicyCheck policyCheck, JvmCheck jvmCheck) {

    Admission {
        Objects.requireNonNull(hookId, "hookId");
        Objects.requireNonNull(policyCheck, "policyCheck");
        Objects.requireNonNull(jvmCheck, "jvmCheck");
    }
}
